/*
 * Records the timing of Coherence, Cloudant and other backend callouts made on the current thread,
 * keeping per-call state in the thread's NDTransactionContext. Each entry handler checks that
 * monitoring is on and lazily creates the per-backend ThreadBackendCounters. It then calls
 * saveBackendInfoInThreadLocal, which first closes out any callout still pending in the context
 * and then stores the new one. The matching exit handler measures elapsed milliseconds from the
 * stored start time, writes the flowpath start record on that backend's first call, updates the
 * counters and clears the callout fields. At flowpath end the handleExitOf methods flush the
 * accumulated counts into the sequence blob.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.net.URI;

public class NDThreadBackendCalloutManager {

  /**
   * If the context still holds a non-empty backend name from an earlier callout, that callout is
   * recorded first. Then this callout's sub type, a fresh sequence number, start times and backend
   * name are stored so the exit handler or the next entry can find them. The httpCallOut flag set
   * here later routes a pending Coherence or Cloudant call into its counters.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, long subType) {

    if (!("".equals(NDTransactionManager.getContext().getTierBackendName())) && null != NDTransactionManager.getContext().getTierBackendName()) {
      double duration = (System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano());
      // Nanoseconds become milliseconds with three decimals, truncated to whole microseconds
      // first: 2,345,678 ns gives 2345.678, then 2345, then 2.345.
      duration = (long) (duration / 1000.0) / 1000.0;

      try {
        // The httpCallOut flag picks the counter and general-callout paths; when it is unset, the
        // pending call is written as a DB callout instead.
        if(NDTransactionManager.getContext().isHttpCallOut()) {
          
          // Names are matched ignoring case, so the fixed names stored by the entry handlers
          // select these counters.
          if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
            ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
            
            // Only the first Coherence call on this counters object writes the start record into
            // the flowpath blob; clearing the flag first keeps later calls from writing it again.
            if(cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              handleStartOfCohCallForCurrFlowpath(cbdObj.backendID); 
            }     
            // The pending call is counted under the sub type stored when it began, passing true as
            // a start record, whereas the exit handlers pass false.
            cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true/*isStartRecord*/);
          } else if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_Cloudant")) {
            ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
            if(cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
            }        
            cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true/*isStartRecord*/);
          } else {

            // Any other backend name is counted in the general backend monitoring data and
            // appended as a callout with its type, start time and URL.
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout " + NDTransactionManager.getContext().getTierBackendName());
            }
            NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);
            NDSys.appendBackendCallOutInfoIn2RecordError(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getTierBackendType(), -1L, NDTransactionManager.getContext().getTierStartTime(),
                0, NDTransactionManager.getContext().getTierBackendURL());
          }
        }else {

          if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDTransactionManager.getContext().getTierBackendName());
          }
            NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);
            // Start offset from the flowpath's own timestamp after removing the epoch difference,
            // then taken in whole seconds; for example a tier start 3,400 ms after the flowpath
            // start gives 3.
            long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
            int relativeStartTimeInSec = (int) relativeStartTime / 1000; 
            if(NDTransactionManager.getContext().getTierBackendType() == NDBackendManager.TYPE_BACKEND_CASSANDRA) {
           
             // Cassandra names get a prefix before being written, which also changes the name left
             // in the context.
             NDTransactionManager.getContext().setTierBackendName("CASSANDRA_" + NDTransactionManager.getContext().getTierBackendName() );
          }
            NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), relativeStartTimeInSec, duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(),
              0l);
        }
        // The pending callout is cleared only after its record is written; an exception skips this
        // step and is logged instead.
        NDSys.clearAllCalloutThreadLocals();
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
      }
    }
    // The new callout's fields are set whether or not a pending callout was found or its handling
    // failed; the sequence number is incremented per callout so start records can refer to it.
    NDTransactionManager.getContext().setBackendSubType(subType);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDSys.IncreamentAndGetThreadLocalSeqNumber());
    NDTransactionManager.getContext().setHttpCallOut(true);
    NDTransactionManager.getContext().setTierStartTime(startTime);
    NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    NDTransactionManager.getContext().setTierBackendName(backendName);
     if (NDBackendMonitor.getBackendMonTraceLevel() > 3) {
       NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
     }
     // Applies any configured outbound delay for this backend and host; exceptions from it are
     // dropped so the entry still returns normally.
     try {
       NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(), NDTransactionManager.getContext().getHost());  
     }catch(Exception e) {
       
     }
  
  }  
  
  /**
   * Entry hook for a Coherence call. It returns early when backend monitoring is off, the thread's
   * conditions fail, or startTime is 0; otherwise it ensures the thread has Coherence counters and
   * stores the call as the pending callout.
   */
  public static void handleCoherenceCallEntry(int subTypeID, long startTime, long startTimeInNano) {

    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    if (!NDSys.validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceCallEntry called. Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0l) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceCallEntry called. Returning as startTime is found 0." +
                                                              " It means exit record is called twice. LogCompleteFlowPath=" +
                                                              " " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun=" +
                                                              " " + NDSys.getCurrentTestRun() + ", LocalTestRun=" +
                                                              " " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
      }
      return;
    }

    if (NDBackendMonitor.getBackendMonTraceLevel() > 7) {
      // Sub types 0 to 4 name the five operations the counters are sized for; any other value only
      // changes this trace label.
      String methodName = "";
      switch (subTypeID) {
        case 0:  methodName = "Coherence_put";
                 break;
                   
        case 1: methodName = "Coherence_putAll";
                break;
        
        case 2: methodName = "Coherence_get";
                break;
        
        case 3: methodName = "Coherence_getAll";
                break;
        
        case 4: methodName = "Coherence_remove";
                break; 
                
        default: methodName = "Unknown";
                 break;
      }
      
      NDSys.logStackTrace(methodName);
    }

    ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
    String backendName = "Coherence";
    
    // Counters are created once per context and reused by later calls, so the backend ID is looked
    // up by name only on the first call.
    if(null == cbdObj) {
      int bID =  NDBackendMonitor.discoverBackendIDFromName(backendName);
      cbdObj = new ThreadBackendCounters(bID, 5);
      NDTransactionManager.getContext().setCHBDObj(cbdObj);
    }
     
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, subTypeID);
  }
 
  /**
   * Exit hook for a Coherence call. It relies on the entry hook having created the counters, and a
   * stored start time of 0 is taken to mean the exit was already handled.
   */
  public static void handleCoherenceCallExit() {
    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    if (!NDSys.validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceBackendCallExit called. Returning as conditions are failed.");
      }
      return;
    }

    if (NDTransactionManager.getContext().getTierStartTime() == 0l) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceCallExit called. Returning as startTime is found 0." +
                                                              " It means exit record is called twice. LogCompleteFlowPath=" +
                                                              " " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun=" +
                                                              " " + NDSys.getCurrentTestRun() + ", LocalTestRun=" +
                                                              " " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
      }
      return;
    }

    // Wall-clock milliseconds, unlike the nanosecond-based duration used when
    // saveBackendInfoInThreadLocal closes a pending call.
    int duration = (int) (System.currentTimeMillis() - NDTransactionManager.getContext().getTierStartTime());

    ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
        
    // The start record is written by whichever comes first: this exit or the closing of a pending
    // call.
    if(cbdObj.isFirstTime) {
      cbdObj.isFirstTime = false;
      handleStartOfCohCallForCurrFlowpath(cbdObj.backendID); 
    }  
        
    cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),  duration, false);  
    NDSys.clearAllCalloutThreadLocals();
   }
  
  /**
   * Cloudant mode 0 or 1 hands the call to NDSys.handleCloudantDbCallMonitor and skips everything
   * below, including the monitoring-enabled check.
   */
  public static void handleCloudantCallEntry(URI urlObj, int subTypeID, long startTime, long startTimeInNano) {
  
    if (NDSys.getCloudantBackendMode() <= 1) {
      NDSys.handleCloudantDbCallMonitor(urlObj, startTime);
      return;
    }
    
    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    
    if (!NDSys.validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallEntry called. Returning as conditions are failed.");
      }
      return;
    }
    
    if (startTime == 0l) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallEntrycalled. Returning as startTime is found 0." +
                                                              " It means exit record is called twice. LogCompleteFlowPath=" +
                                                              " " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun=" +
                                                              " " + NDSys.getCurrentTestRun() + ", LocalTestRun=" +
                                                              " " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
      }
      return;
    }
 
    if (NDBackendMonitor.getBackendMonTraceLevel() > 7) {
      String methodName = "";
      switch (subTypeID) {
        case 0:  methodName = "Cloudant_All";
            break;
        default: methodName = "Unknown";
        break;
      }
      NDSys.logStackTrace(methodName);
    }
    
    ThreadBackendCounters clbdObj = NDTransactionManager.getContext().getCLBDObj();
    String backendName = "NoSQLDB_Cloudant";
    
    if(null == clbdObj) {
      int bID =  NDBackendMonitor.discoverBackendIDFromName(backendName);
      // A single counter slot, matching the only named sub type 0.
      clbdObj = new ThreadBackendCounters(bID, 1);
      NDTransactionManager.getContext().setCLBDObj(clbdObj);
    }
    
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, subTypeID);
  }
  
  /**
   * Mirrors handleCoherenceCallExit, using the Cloudant counters and start record.
   */
  public static void handleCloudantCallExit() {
    
    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    
    if (!NDSys.validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallExit called. Returning as conditions are failed.");
      }
      return;
    }
    
    if (NDTransactionManager.getContext().getTierStartTime() == 0l) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallExit called. Returning as startTime is found 0." +
               " It means exit record is called twice. LogCompleteFlowPath=" +
               " " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun=" +
               " " + NDSys.getCurrentTestRun() + ", LocalTestRun=" +
               " " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
      }
      return;
    }
    
    int duration = (int) (System.currentTimeMillis() - NDTransactionManager.getContext().getTierStartTime());
    ThreadBackendCounters clbdObj = NDTransactionManager.getContext().getCLBDObj();
    
    if(clbdObj.isFirstTime) {
      clbdObj.isFirstTime = false;
      handleStartOfCloudantCallForCurrFlowpath(clbdObj.backendID);     
    }  
    
    clbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),  duration, false);  
    NDSys.clearAllCalloutThreadLocals();
  }
  
  /**
   * Appends a start record of the form c seq:backendID:0:3:-:startSec. It ends with ':' depth+1
   * '|' when only method exits are dumped, or with '_' otherwise. For example, seq 4, ID 12 and a
   * start 2,500 ms into the flowpath give c4:12:0:3:-:2_. The blob may then be dumped by
   * checkToDumpFPSeqBlob.
   */
  public static void handleStartOfCohCallForCurrFlowpath (int bID) { 
    // Integer division truncates, so a start less than a second into the flowpath is recorded as
    // 0.
    long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS()) / 1000l;
  
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    
    sb.append('c');
    sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut());
    sb.append(':');
    sb.append(bID);
    sb.append(':');
    sb.append('0'); //DB not supporting separate call out instance for each SQL so 0 is being passed.
    sb.append(':');
    sb.append(3);  //Back end Type
    sb.append(':');
    sb.append('-');//Hyphen is being passed for query instead of actual query. 
    sb.append(':');
    sb.append(relativeStartTime);  
    if(NDSys.isDumpOnlyMethodExitInFP)
    {
      sb.append(':');
      // One more than the current call stack depth.
      sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1L);
      sb.append('|');
    }
    else
      sb.append('_');

    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
  /**
   * Builds the same record as the Coherence version, except that the backend type field is 6.
   */
  public static void handleStartOfCloudantCallForCurrFlowpath (int bID) { 
    long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS()) / 1000l;
    
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    
    sb.append('c');
    sb.append(NDTransactionManager.getContext().getSeqNumberForTierCallOut());
    sb.append(':');
    sb.append(bID);
    sb.append(':');
    sb.append('0'); //DB not supporting separate call out instance for each SQL so 0 is being passed.
    sb.append(':');
    sb.append(6);  //Back end Type
    sb.append(':');
    sb.append('-');//Hyphen is being passed for query instead of actual query. 
    sb.append(':');
    sb.append(relativeStartTime);  
    if(NDSys.isDumpOnlyMethodExitInFP)
    {
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getCallStackDepth() + 1L);
      sb.append('|');
    }
    else
      sb.append('_');

    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
  /**
   * Flowpath-exit hook; in Cloudant mode 2 and above it also flushes the Cloudant counts, and it does so
   * before the Coherence null check so those counts are flushed even when there were no Coherence
   * calls.
   */
  public static void handleExitOfCoherenceCallForCurrFlowpath () {
    if(NDSys.getCloudantBackendMode() >= 2)
      NDThreadBackendCalloutManager.handleExitOfCloudantCallForCurrFlowpath();
    
    ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
    if(null == cbdObj) return;
    
    cbdObj.fetchAndUpdateSeqBlobWithCohCalloutCounts();
  }
  
  /**
   * Nothing is flushed if no Cloudant call created counters in this context.
   */
  public static void handleExitOfCloudantCallForCurrFlowpath () {
    ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
    if(null == cbdObj) return;
    cbdObj.fetchAndUpdateSeqBlobWithCloudantCalloutCounts();
  }
}

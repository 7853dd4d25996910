/*
 * Records Coherence and Cloudant backend callouts for the current thread, keeping per-thread
 * counters and writing entries into the flowpath sequence blob. An entry handler validates the
 * call, creates the thread's counters on first use and stores the callout's start times, name and
 * subtype in NDSys thread locals. The matching exit handler reads those back, computes a
 * millisecond duration, updates the counter for that subtype and clears the thread locals. A new
 * entry that arrives while an earlier name is still stored closes that earlier callout first. The
 * flowpath-exit methods write the accumulated counts into the sequence blob.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.net.URI;

public class NDThreadBackendCalloutManager
{
   /**
    * Each thread starts with no counters. The entry handlers create one object per backend per
    * thread and reuse it on every later call from that thread: tlCHBDObj holds the Coherence
    * counters and tlCLBDObj the Cloudant counters.
    */
   public static ThreadLocal<ThreadBackendCounters> tlCHBDObj = new ThreadLocal<ThreadBackendCounters>() { @Override protected ThreadBackendCounters initialValue() { return null;}};
   public static ThreadLocal<ThreadBackendCounters> tlCLBDObj = new ThreadLocal<ThreadBackendCounters>() { @Override protected ThreadBackendCounters initialValue() { return null;}};

   /**
    * Closes any callout still recorded for this thread, then stores the new one. A non-empty
    * stored name means an earlier callout had no exit. That callout is routed by isHttpCallOut and
    * by name to the Coherence or Cloudant counters, to the general backend monitor, or to the DB
    * sequence-blob record, and then all callout thread locals are cleared.
    */
   private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, long subType)
   {
     if(!"".equals(NDSys.tlTierBackendName.get()) && null != NDSys.tlTierBackendName.get())
     {
       double duration = (System.nanoTime() - NDSys.tlTierStartTimeInNano.get());
       // The duration is truncated to whole microseconds and then expressed in milliseconds. For
       // example, 2,345,678 ns becomes 2345 µs and then 2.345 ms.
       duration = (long)(duration/1000.0)/1000.0; 
       try
       {
         if(NDSys.isHttpCallOut.get())//In case of backends which are a part of Http call out
         {
           //Update named backend counters
           if(NDSys.tlTierBackendName.get().equalsIgnoreCase("Coherence"))
           {
             // The Coherence entry handler creates these counters before it stores the name, so
             // this branch relies on that order. The first call counted on this object also
             // appends the callout's start entry to the sequence blob.
             ThreadBackendCounters cbdObj =  tlCHBDObj.get();
             if(cbdObj.isFirstTime)
             {
               cbdObj.isFirstTime = false;
               handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
             }
    
             //Counters are updated for each subtype separately
             cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
           }
           else if(NDSys.tlTierBackendName.get().equalsIgnoreCase("NoSQLDB_Cloudant"))
           {
             // As with Coherence, the Cloudant entry handler creates these counters before saving
             // the name, so this branch relies on that order.
             ThreadBackendCounters cbdObj =  tlCLBDObj.get();
             if(cbdObj.isFirstTime)
             {
               cbdObj.isFirstTime = false;
               handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
             }
    
             //we will update counters for each subtype separately
             cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
           }
           else
           {
             if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated backend name for the Callout " + NDSys.tlTierBackendName.get());
   
             // Any other named backend in an HTTP callout goes to the shared backend monitor and
             // to the record-error callout info, using the millisecond duration computed above.
             NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, false);//false refers that it is callout
   
             NDSys.appendBackendCallOutInfoIn2RecordError(NDSys.tlTierBackendName.get(), duration, NDSys.tlTierBackendType.get(), -1, NDSys.tlTierStartTime.get(), 0, NDSys.tlTierBackendURL.get());
           }
         }
         else //It is the case of vector (currently DB )
         {
           if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + NDSys.tlTierBackendName.get());
  
           NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, false);//false refers that it is callout
  
           // This is the start time relative to the flowpath, in milliseconds: the tier start
           // minus Server.cavEpochDiffTime minus the flowpath's own timestamp. For example, a
           // start 2,500 ms into the flowpath gives 2500, which the next line turns into 2 seconds
           // by integer division.
           long relativeStartTime = NDSys.tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
           int relativeStartTimeInSec = (int)relativeStartTime/1000;
           // backend type 9 is Cassandra
           if(NDSys.tlTierBackendType.get() == 9)
             NDSys.tlTierBackendName.set("CASSANDRA_" + NDSys.tlTierBackendName.get());

           // The CASSANDRA_ prefix added for type 9 is written into the stored name, but that name
           // lasts only until the thread locals are cleared just after this.
           NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDSys.tlTierBackendName.get(), relativeStartTimeInSec, duration, NDSys.tlBackendSubType.get(), NDSys.tlTierBackendType.get(), 0);
         }
         // Clearing empties the stored name, so the next call to this method does not close the
         // same callout twice.
         NDSys.clearAllCalloutThreadLocals();
       }catch(Exception e)
       {
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
       }
     }
     // These assignments run whether or not a pending callout was closed, and even after an
     // exception above, so the new callout's state replaces the old.
     NDSys.tlBackendSubType.set(subType); 
     // Each new callout gets the next per-thread sequence number, which is later written as the
     // c{seq} field of its sequence-blob entry.
     NDSys.tlSeqNumberForTierCallOut.set(NDSys.IncreamentAndGetThreadLocalSeqNumber());
     // Every callout saved through this method is marked as an HTTP callout. If a later entry
     // closes it out, it therefore goes through the named-backend branch above.
     NDSys.isHttpCallOut.set(true);
     NDSys.tlTierStartTime.set(startTime);
     NDSys.tlTierStartTimeInNano.set(startTimeInNano);
     NDSys.tlTierBackendName.set(backendName);
   }
 
   /**
    * Starts a Coherence callout, where subTypeID selects the operation (IDs 0 to 4 are named in
    * the trace switch). startTime must share the base of System.currentTimeMillis, because the
    * exit handler subtracts it from that clock.
    */
   public static void handleCoherenceCallEntry(int subTypeID, long startTime, long startTimeInNano)
   {
     int bID;
 
     if(!NDBackendManager.isBackendMonitorEnabled())
       return;

     if(!NDSys.validateCondition())
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceCallEntry called. Returning as conditions are failed.");
       return;
     }
     
     /*This is to handle case when exit record is called twice*/
     if(startTime == 0)
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceCallEntry called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun= " + NDSys.getCurrentTestRun() + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
       return;
     }
 
     // At trace level 8 and above, the current stack is logged under a label chosen by subtype,
     // and any unlisted ID is labelled Unknown.
     if(NDBackendMonitor.getBackendMonTraceLevel() > 7) {
       String methodName = "";
       switch (subTypeID){
         case 0:
           methodName = "Coherence_put";
           break;
         case 1:
           methodName = "Coherence_putAll";
           break;
         case 2:
           methodName = "Coherence_get";
           break;
         case 3:
           methodName = "Coherence_getAll";
           break;
         case 4:
           methodName = "Coherence_remove";
           break;
         default:
           methodName = "Unknown";
           break;
       }
       NDSys.logStackTrace(methodName);
     }
 
     ThreadBackendCounters cbdObj = tlCHBDObj.get();
     String backendName = "Coherence";
 
     if(null == cbdObj)
     {
        // The backend ID is resolved from the name only when this thread's counters are first
        // created. It is then kept in the counters object for the later sequence-blob entries.
        bID = NDBackendMonitor.discoverBackendIDFromName(backendName);
        // Coherence has 5 subtypes
        cbdObj = new ThreadBackendCounters(bID, 5);
        tlCHBDObj.set(cbdObj);
     }

     // Any earlier callout on this thread that is still awaiting its exit is closed out inside
     // this call before the new one is stored.
     saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, subTypeID);
    }
  
   /**
    * Ends the callout begun by handleCoherenceCallEntry on the same thread. If the stored start
    * time is zero, it returns without counting anything.
    */
   public static void handleCoherenceCallExit()
   {
     int duration;
 
     if(!NDBackendManager.isBackendMonitorEnabled())
       return;

     if(!NDSys.validateCondition())
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceBackendCallExit called. Returning as conditions are failed.");
       return;
     }
     
     /*This is to handle case when exit record is called twice*/
     if(NDSys.tlTierStartTime.get() == 0)
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCoherenceCallExit called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun= " + NDSys.getCurrentTestRun() + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
       return;
     }
 
     // The duration here is in whole milliseconds from the wall clock; for example, a start of
     // 1000 and a current time of 1042 give 42. The close-out path in saveBackendInfoInThreadLocal
     // instead uses the nanosecond start and keeps three decimals.
     duration = (int)(System.currentTimeMillis() - NDSys.tlTierStartTime.get());
 
     // This requires the entry handler to have run on this thread, since that is where these
     // counters are created.
     ThreadBackendCounters cbdObj =  tlCHBDObj.get();
     // The start entry reads the start time and sequence number from the thread locals, so it must
     // be appended before the clear below.
     if(cbdObj.isFirstTime)
     {
       cbdObj.isFirstTime = false;
       handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
     }

     //Counters are updated for each subtype separately
     cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, false);
 
     // Clearing removes the stored name, so the next entry does not close this callout a second
     // time.
     NDSys.clearAllCalloutThreadLocals();
    }

   /**
    * In Cloudant mode 1 or below, the call is handed to NDSys.handleCloudantDbCallMonitor and
    * nothing else runs, including the enablement checks. The counters here are used only in higher
    * modes.
    */
   public static void handleCloudantCallEntry(URI urlObj, int subTypeID, long startTime, long startTimeInNano)
   {
     int bID;

     if(NDSys.getCloudantBackendMode() <= 1)
     {
       NDSys.handleCloudantDbCallMonitor(urlObj, startTime);
       return;
     }
 
     if(!NDBackendManager.isBackendMonitorEnabled())
       return;

     if(!NDSys.validateCondition())
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallEntry called. Returning as conditions are failed.");
       return;
     }
     
     /*This is to handle case when exit record is called twice*/
     if(startTime == 0)
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallEntrycalled. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun= " + NDSys.getCurrentTestRun() + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
       return;
     }
 
     if(NDBackendMonitor.getBackendMonTraceLevel() > 7) {
       String methodName = "";
       switch (subTypeID){
         case 0:
           methodName = "Cloudant_All";
           break;
         default:
           methodName = "Unknown";
           break;
       }
       NDSys.logStackTrace(methodName);
     }
 
     ThreadBackendCounters clbdObj = tlCLBDObj.get();
     String backendName = "NoSQLDB_Cloudant";
 
     if(null == clbdObj)
     {
        bID = NDBackendMonitor.discoverBackendIDFromName(backendName);
        // Cloudant has a single subtype
        clbdObj = new ThreadBackendCounters(bID, 1);
        tlCLBDObj.set(clbdObj);
     }

     saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, subTypeID);
    }
  
   /**
    * Unlike the entry handler, this does not check the Cloudant mode. It therefore relies on the
    * counters having been created, which the entry handler does only when the mode is above 1.
    */
   public static void handleCloudantCallExit()
   {
     int duration;
 
     if(!NDBackendManager.isBackendMonitorEnabled())
       return;

     if(!NDSys.validateCondition())
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallExit called. Returning as conditions are failed.");
       return;
     }
     
     /*This is to handle case when exit record is called twice*/
     if(NDSys.tlTierStartTime.get() == 0)
     {
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantCallExit called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDSys.getThreadLocalTargetDepth() + ", currentTestRun= " + NDSys.getCurrentTestRun() + ", LocalTestRun= " + NDSys.getThreadLocalTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
       return;
     }

     // The duration is in whole milliseconds from the wall clock, computed the same way as in the
     // Coherence exit.
     duration = (int)(System.currentTimeMillis() - NDSys.tlTierStartTime.get());

     ThreadBackendCounters clbdObj =  tlCLBDObj.get();
     if(clbdObj.isFirstTime)
     {
       clbdObj.isFirstTime = false;
       handleStartOfCloudantCallForCurrFlowpath(clbdObj.backendID);
     }

     //Counters are updated for each subtype separately
     clbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, false);
 
     NDSys.clearAllCalloutThreadLocals();
    }

   /**
    * Appends the start entry for the first counted Coherence callout on this thread. The duration
    * is written as 0 and the relative start in whole seconds; for example, sequence 4, ID 12 and a
    * start 2,500 ms into the flowpath give c4:12:0:3:-:2_.
    */
   public static void handleStartOfCohCallForCurrFlowpath(int bID)
   {
     long relativeStartTime = (NDSys.tlTierStartTime.get()- Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get())/1000;

     //The entry made in sequence blob is of format
     //c{seqNumOfCallOut}:{ID}:{duration}:{Type}:{protocolname}:{RelativeStartTime}
     //Type 3 is Coherence
     StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
     sb.append('c').append(NDSys.tlSeqNumberForTierCallOut.get()).append(':').append(bID).append(':').append('0').append(':').append(3).append(':').append('-').append(':').append(relativeStartTime).append('_');
   }

   /**
    * Builds the same entry as the Coherence one but with type code 6. For example, a call within
    * the first second with sequence 5 and ID 7 gives c5:7:0:6:-:0_.
    */
   public static void handleStartOfCloudantCallForCurrFlowpath(int bID)
   {
     long relativeStartTime = (NDSys.tlTierStartTime.get()- Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get())/1000;

     //The entry made in sequence blob is of format
     //c{seqNumOfCallOut}:{ID}:{duration}:{Type}:{protocolname}:{RelativeStartTime}
     //Type 6 is Cloudant
     StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
     sb.append('c').append(NDSys.tlSeqNumberForTierCallOut.get()).append(':').append(bID).append(':').append('0').append(':').append(6).append(':').append('-').append(':').append(relativeStartTime).append('_');
   }

   public static void handleExitOfCoherenceCallForCurrFlowpath()
   {
     // In Cloudant mode 2 and above, Cloudant counts are flushed as part of this exit as well, before the
     // Coherence counts.
     if(NDSys.getCloudantBackendMode() >= 2)
       handleExitOfCloudantCallForCurrFlowpath();
     // A thread that never created Coherence counters has nothing to write and returns here.
     ThreadBackendCounters cbdObj = tlCHBDObj.get();
     if(null == cbdObj)
       return;

     cbdObj.fetchAndUpdateSeqBlobWithCohCalloutCounts(); 
   }

   /**
    * Writes the thread's accumulated Cloudant counts into the sequence blob. It returns without
    * writing when this thread has no Cloudant counters, for example when every Cloudant call on it
    * ran in mode 1 or below.
    */
   public static void handleExitOfCloudantCallForCurrFlowpath()
   {
     ThreadBackendCounters clbdObj = tlCLBDObj.get();
     if(null == clbdObj)
       return;

     clbdObj.fetchAndUpdateSeqBlobWithCloudantCalloutCounts(); 
   }
}

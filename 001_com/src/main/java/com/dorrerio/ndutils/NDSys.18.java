package com.dorrerio.ndutils;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import com.dorrerio.ndutils.tool.NDClientManager;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import java.util.List;

public class NDSys {
    static Thread bciDataThread = null;
    static Thread appLogThread = null;
    static Thread asThread = null;
    private static String CONNECTIP="NA";
    private static int CONNECTPORT = 0;
    private static String strStartMsgForAppLog = "";

    public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();
    public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
    public static int bciMaxNonServiceMethodsPerFP = 5000;
        
    public static long currentTestRun = 0;
    public static boolean appLogCon = false;
 
    public static int coookiecorruptCount = 0;
    public static boolean isDumpOnlyMethodExitInFP = false;

    public static int bciTraceLevel; 

    
    /**
     * Returns the value of the cookie named by getFPHeaderName(), or null when the list is null,
     * no such cookie is present, or any exception escapes the loop. The sid, pid and combined NV
     * cookies are not returned; they are stored on the current transaction context as a side
     * effect.
     */
    private static String fetchCavNvCookieValueForAWS(List<String> cookies)
    {
      try
      {
        String CavNVCookeValue = null;
        String name = null, value = null;
  
        if (cookies == null) {
          return CavNVCookeValue;
        }
  
        for (String cookie : cookies) {
          // Each entry is split on every "=", so only the text between the first and second "="
          // becomes the value. An entry with no "=" has no arr[1], and the outer catch then
          // returns null for the whole list, even if the header cookie was matched earlier.
          String[] arr = cookie.split("=");
          name = arr[0];
          value = arr[1];

          if (null == name)
            continue;

          // The branches are checked in this order and the first matching name wins, so a name
          // that equals more than one setting is only handled by the earliest branch.
          if (name.equals(NDSys.getFPHeaderName())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            CavNVCookeValue = value;
          }
          else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVSidCookie())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue, Cookie having name: " + name + ", value: " + value);
            //Keep only the part of the sid before the first - (dash)
  
            int dashIdx = value.indexOf("-");
            // With no dash the whole value is kept as the sid. For example, "abc-12" gives "abc"
            // and "abc" stays "abc".
            if (dashIdx == -1) {
              dashIdx = value.length();
            }
            value = value.substring(0, dashIdx);
    
            NDTransactionManager.getContext().setNVSid(value);
    
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue, Cookie having name: " + name + ", Sid value: " + value);
          }
          else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVPidCookie())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            try {
              // The pid must parse as a Java short (-32768 to 32767). A value outside that range
              // or non-numeric leaves the pid unset and is only logged.
              NDTransactionManager.getContext().setNVPid(Short.parseShort(value));
            } catch (Exception ex) {
              // coookiecorruptCount is static and never reset here, so at most 100 cookie errors
              // are logged over the whole process lifetime, shared by all branches and the outer
              // catch.
              if (NDSys.getEnableBCIErrorlog() > 0 && NDSys.coookiecorruptCount < 100) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.",ex);
                NDSys.coookiecorruptCount++;
              }
            }
          }
          else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVCookie())) {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            try {
              // Expects "sid-pid", for example "abc-12" sets sid "abc" and pid 12. If there is no
              // dash, tmpNVC[1] throws after the sid has already been set, so the sid is kept and
              // the pid is not.
              String[] tmpNVC = value.split("-");
              NDTransactionManager.getContext().setNVSid(tmpNVC[0]);
              NDTransactionManager.getContext().setNVPid(Short.parseShort(tmpNVC[1]));
            } catch (Exception ex) {
              if (NDSys.getEnableBCIErrorlog() > 0 && NDSys.coookiecorruptCount < 100) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.",ex);
                NDSys.coookiecorruptCount++;
              }
            }
          }
        }
        return CavNVCookeValue;
      }
      catch (Exception e)
      {
        if (getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Exception : ", e);
          coookiecorruptCount++;
        }
        return null;
      }
    }
    
    /**
     * The handler thread is stored in a static field, so calling this again first stops the
     * previous thread before a new one is created for the same shared ndAppLogHandler.
     */
    public boolean startNDAppLogConnection() {
        try {
            if (appLogThread != null) {
                stopNDAppLogHandler();
            }

            //this parameter should be false to start dumping stack trace.
            Server.stopDumpingStackTrace = false;
            ndAppLogHandler.init(CONNECTIP, CONNECTPORT, strStartMsgForAppLog);
            appLogThread = new Thread(ndAppLogHandler, "NDAppLogHandler");
            // Daemon, so a running log handler never keeps the JVM alive on shutdown.
            appLogThread.setDaemon(true);
            appLogThread.start();
            return true;
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "startNDAppLogConnection", "Error in initiating connection", e);
            stopNDAppLogHandler();
            return false;
        }
    }

     public static void stopAutoSensor() {
        try {
            if (asThread != null) {
              // The labelled block lets the wait loop jump past the "not stopping" error once the
              // thread has cleared its stop flag.
              waitForStop:
              if(asThread.isAlive())
              {
                 NDListener.logBCITrace(Server.TestRunIDValue, "","", "stopAutoSensor() - Waiting for 1 minute for AutoSensor thread to stop");
                 NDListener.logBCITrace(Server.TestRunIDValue, "","", "stopAutoSensor() - max AS Thread restart wait time - " +getWaitTimeInSecs());
                 ndAutoSensorUsingStackTrace.setToStopThread(true);  
                 int waitCount = getWaitTimeInSecs();
                 int stuckCheckPoint = 0;
                 // The do-while checks the flag waitCount + 1 times, roughly one second apart,
                 // before giving up.
                 do {
                    if (!ndAutoSensorUsingStackTrace.getToStopThread()) {
                       // stopped in time, skip the error log below
                       break waitForStop;
                    }
                    try {
                        Thread.sleep(1 * 1000L);
                        // waitCount counts down, so a stack dump is taken about every 10 seconds.
                        // stuckCheckPoint counts those dumps and "0" is appended to it, so a value
                        // of 2 prints as "20 secs".
                        if(waitCount%10 == 0)
                        {
                          StackTraceElement[] stackTrace = asThread.getStackTrace();
                          StringBuilder sb = new StringBuilder();
                          sb.append("AutoSensor Thread is not stopped and  stucked for past "+stuckCheckPoint+"0 secs. \n");
                          for (int i = 0; i < stackTrace.length; i++) 
                          {
                            sb.append(stackTrace[i]+"\n");
                          }
                          if(bciTraceLevel > 0)
                            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", sb.toString());
                          stuckCheckPoint++;
                        }

                    } catch (Exception ex) {//ignore
                    }
                } while (waitCount-- > 0);
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor","Error: stopAutoSensor() - AutoSensor is not stopping");
              }
                    
                // The reference is dropped even if the thread never stopped. A later start
                // therefore runs alongside a thread that may still be alive.
                asThread = null;
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopAutoSensor", "Error in starting AS connection.", e);
        }
    }
     
    public static boolean startAutoSensor() {
        try {
            if (asThread != null) {
                stopAutoSensor();
            }  
            // init is static and runs before the new instance is made. The fresh instance replaces
            // the old one, so the stop flag set on the old instance is not carried over.
            NDAutoSensorUsingStackTrace.init(CONNECTIP, CONNECTPORT);
            ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
            asThread = new Thread(ndAutoSensorUsingStackTrace, "NDAutoSensor");
            asThread.setDaemon(true);
            asThread.start();
            return true;
        } catch (Exception e) {
            // After a failure, asThread may still hold the thread that was just started, and this
            // stops it.
            stopAutoSensor();
            return false;
        }
    }

    private static int fpTraceLevel;
    private static long slowVrySlowFPCounts,doNotDiscardFPCounts,discardedFPCounts,completeFPCounts,forcedFPCounts;


    public static long getDiscardedFPCounts() {
        return discardedFPCounts;
    }

    /**
     * Takes an int although the counter is a long, so the value is widened on store.
     */
    public static void setDiscardedFPCounts(int discardedFPCounts) {
        NDSys.discardedFPCounts = discardedFPCounts;
    }

    public static int getFpTraceLevel() {
        return fpTraceLevel;
    }

    public static void setFpTraceLevel(int fpTraceLevel) {
        NDSys.fpTraceLevel = fpTraceLevel;
    }
    public static void resetAllFPCounters()
    {
        // All five flowpath counters are zeroed together so the values read back by the getters
        // come from the same period.
        completeFPCounts = 0;slowVrySlowFPCounts=0;doNotDiscardFPCounts = 0;forcedFPCounts=0;
        discardedFPCounts = 0;
    }
    public static long getSlowVrySlowFPCounts()
    {
        return slowVrySlowFPCounts;
    }
    public static long getDoNotDiscardFPCounts()
    {
        return doNotDiscardFPCounts;
    }
    public static long getCompleteFPCounts()
    {
        return completeFPCounts;
    }
    public static long getForcedFPCounts()
    {
        return forcedFPCounts;
    }

    private static int dataFlushInterval;
    public static synchronized int getDataFlushInterval() {
        return dataFlushInterval;
    }

    public static long targetIdleCountOnControlConnection;

    public static long getTargetIdleCountOnControlConnection() {
        return targetIdleCountOnControlConnection;
    }

    public static void setTargetIdleCountOnControlConnection(long targetTime) {
        targetIdleCountOnControlConnection = targetTime;
    }

    private void sendMetaDataToNDCollector() throws Exception {
        NDHelper.dump_metadata();
    }

    
    public static void closeDataSocket() {
        try {
            //this parameter should be true which is used to stop dumping stack trace in file at the time of clossing the socket.
            Server.stopDumpingStackTrace = true;
            if (bciDataThread != null) 
            {
              waitForStop:
              if(bciDataThread.isAlive())
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "CloseDataSocket() - Waiting for 1 minute for NDDataDispatcher thread to stop");
                NDDataDispatcher.setToStopThread(true);
                // With the do-while this allows up to 61 checks, about one minute. The dispatcher
                // clears its own stop flag to signal that it has finished.
                int waitCount = 60;//give 1 minute for stopping the connection
                do {
                    if (!NDDataDispatcher.getToStopThread()) {
                        break waitForStop;
                    }

                    try {
                        Thread.sleep(1 * 1000L);
                    } catch (Exception ex) {//ignore
                    }
                } while (waitCount-- > 0);
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error: CloseDataSocket() - NDDataDispatcher is not stopping");
              }
                    
                // Cleared whether or not the dispatcher actually stopped.
                bciDataThread = null;
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "closeDataSocket", "Error in closing data connection.", e);
        }
    }

    public static void stopNDAppLogHandler() {
        try {
            Server.stopDumpingStackTrace = true;//this parameter should be true which is used to stop dumping stack trace in file at the time of clossing the socket.
            appLogCon = false;
            // Logging is disabled and appLogCon is cleared before the wait, so no new log traffic
            // is queued while the thread drains.
            NDSettings.ndGLCS.setLoggingEnabled(false);
            if (appLogThread != null) {
              waitForStop:
              if(appLogThread.isAlive())  
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler","Waiting for 1 minute for NDAppLogHandler thread to stop");
                NDAppLogHandler.setToStopThread(true);
                int waitCount = 60;//give 1 minute for stopping the connection
                do {
                    if (!NDAppLogHandler.getToStopThread()) {
                        break waitForStop;
                    }

                    try {
                        Thread.sleep(1 * 1000L);
                    } catch (Exception ex) {//ignore
                    }
                } while (waitCount-- > 0);
                NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler","Error:- NDAppLogHandler is not stopping");
              }
              appLogThread = null;    
           }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopNDAppLogHandler", "Error in closing appLog connection.", e);
        }
    }

    public static int dumpRecMetaData(String msg) {
        // A newline is appended so each record ends a line. The length passed is the character
        // count of the string.
        msg += '\n';

        return NDDataDispatcher.dumpData(msg.getBytes(), msg.length());
    }

    public static long metadataTimeStamp = 0;

    public static void dump11Record(String typeOfMetaRecord, boolean toCaptureMetadataTimeStamp) {
        // The time is taken relative to Server.cavEpochDiffTime, not the Unix epoch. The record
        // has the form "11,<time>,<type>" and ends in a newline.
        metadataTimeStamp = System.currentTimeMillis() - Server.cavEpochDiffTime;

        String msg = "11," + metadataTimeStamp + "," + typeOfMetaRecord + '\n';

        NDDataDispatcher.dumpData(msg.getBytes(), msg.length());

        // Only callers that ask for it move the client manager's last-sent metadata time. The
        // static metadataTimeStamp is always updated.
        if (toCaptureMetadataTimeStamp) {
            NDClientManager.lastSentMetadataTimeStamp = metadataTimeStamp;
        }
    }
    
    /**
     * Returns -1 when no entry is recorded for the flowpath. Otherwise it returns the thread CPU
     * time at method start for the matching exit to use. Trace point methods bypass the first
     * test-run and BT checks.
     */
    public static long dumpMethodEntry(int mid, long tid, long startTime) throws Exception {
        if (NDSys.getBCITrace() > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDSys | dumpMethodEntry ");
        }
        String mName = NDHelper.mlookup.get(mid);
        String displayName = NDMethodManager.getMethodDisplayName(mid);
        NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
        try {
            // An entry is skipped when the flowpath is not logged completely (unless capture for
            // all FPs is on), when the context belongs to another test run, or when there is no BT
            // object.
            if (((!NDTransactionManager.getContext().isLogCompleteFlowPath() && isCaptureMethodForAllFP() == false) || (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) || NDTransactionManager.getContext().getBTObj() == null) && !TracePointProcessor.isTracePointMethod(mName)) {
                if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Returning from Dumping Method entry Record . LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
                }
                return -1;
            }
            if (!NDMethodManager.isMethodForFp(mid)) {
                if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
                }
                // Methods added only for monitoring still get a CPU start time here, unlike
                // dumpMethodEntryForThread, which returns -1 for them.
                return getThreadCPUTimeOnMethodStart();
            }
            if(NDSysEx.compareMethodInsrLevel(mid))
            {
              if (NDMethodMonitor.ndMethodMonTraceLevel > 4) 
              {
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              }
              return -1;
            }
            // This matters for trace point methods, which pass the earlier check even with a null
            // BT object.
            if (null == NDTransactionManager.getContext().getBTObj()) {
                if (NDSys.getBCITrace() > 2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "dumpMethodEntry :  BT Object is coming null, so returning" + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
                }
                return -1;
            }

            // The count is stored before the limit check, so once it is over
            // bciMaxNonServiceMethodsPerFP (5000 by default) every later entry in the same
            // flowpath is also rejected.
            int nonServiceMethodCount = NDTransactionManager.getContext().getNonServiceMethodCount() + 1;
            NDTransactionManager.getContext().setNonServiceMethodCount(nonServiceMethodCount);

            if (nonServiceMethodCount > bciMaxNonServiceMethodsPerFP) {
                if (NDSys.bciTraceLevel > 2 && Server.InstrumentationBusy) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping  Method entry Record. nonServiceMethodCount (" + nonServiceMethodCount + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
                }
                // The entry is dropped, so the sequence number is stepped back by one.
                NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()-1);
                return -1;
            }

            try {
                // When only exits are recorded, no entry record is written, but the CPU start time
                // is still returned.
                if (!isDumpOnlyMethodExitInFP) {
                    if(NDSysEx.dumpThreadIDInSeqBlob)
                        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, -1, -2, -2,tid);
                    else
                        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, -1, -2, -2);

               }
            } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntry", "Error in dumping method entry. Method : " + mid, e);
            }
            return getThreadCPUTimeOnMethodStart();
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntry", "error in whole method entry:",ex);
            return -1;
        }
    }
    
    
    /**
     * Same as dumpMethodEntry, but without the complete-flowpath, instrumentation-level, net havoc
     * and second BT checks. Monitoring-only methods return -1 here.
     */
    public static long dumpMethodEntryForThread(int mid, long tid,long startTime)  {
        try
        {
          String mName = NDHelper.mlookup.get(mid);
          if (((currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) || NDTransactionManager.getContext().getBTObj() == null) && !TracePointProcessor.isTracePointMethod(mName)){
              if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Returning from Dumping Method entry Record . LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
              }
              return -1;
          }
          if (!NDMethodManager.isMethodForFp(mid)) {
              if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              }
              return -1;
          }
          int nonServiceMethodCount = NDTransactionManager.getContext().getNonServiceMethodCount()+1;
          NDTransactionManager.getContext().setNonServiceMethodCount(nonServiceMethodCount);
          if(nonServiceMethodCount > bciMaxNonServiceMethodsPerFP)
          {
              if((NDSys.bciTraceLevel > 2 && Server.InstrumentationBusy))
              { 
                  NDListener.logBCITrace(Server.TestRunIDValue, "","", "Not dumping  Method entry Record. nonServiceMethodCount ("+nonServiceMethodCount+") is more than bciMaxNonServiceMethodsPerFP ("+bciMaxNonServiceMethodsPerFP+"). LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()
                      + ", currentTestRun= "+ currentTestRun+ ", LocalTestRun= "+ NDTransactionManager.getContext().getTestRunNumber()
                      + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId()+", NDTransactionManager.getContext().getServiceMethodDepth() = "+NDTransactionManager.getContext().getServiceMethodDepth()+", NDTransactionManager.getContext().getTargetDepth() = "+NDTransactionManager.getContext().getTargetDepth());
              }
              NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum()-1);
              return -1;
          }
          try
          {
              if (!isDumpOnlyMethodExitInFP)  
              { 
                  if(NDSysEx.dumpThreadIDInSeqBlob)
                      NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(),0, mid,startTime,0,-1,-2,-2,tid);
                  else
                      NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid,startTime,0,-1,-2,-2);
              }
          }
          catch(Exception e)
          {
              // Unlike dumpMethodEntry, this error is only logged when BCI error logging is
              // enabled.
              if (NDSys.getEnableBCIErrorlog() > 0)
              {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntryForThread", "Error in dumping method entry. Method : " + mid, e);
              } 
          }
          return getThreadCPUTimeOnMethodStart();
        }
        catch(Exception ex)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodEntryForThread", "error in whole method entry:",ex);
            return -1;
        }
    }
}

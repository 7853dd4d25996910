package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.net.URL;

public class NDSys {
  
  public static boolean isDumpOnlyMethodExitInFP = false;
  public static boolean enableCaptureNetDelay = false;

  public enum DeployementEnum {
    SERVER(0), KUBERNATES(1), AWS_LAMBDA(2), DOCKER(3);
    DeployementEnum(int val)
    {
      this.value = val;
    }
    public int value;
  }
  public static long currentTestRun = 0;
 
  public static int bciTraceLevel;

/* This Method is used for appending entry Error parameters in SEQ blob */
  public static void appendBackendCallOutInfoIn2RecordError(String BackendName, double duration, int typeBackend, long id, long startTime, int statusCode, long resourceID)
  { 
    if(!NDTransactionManager.getContext().isValidContext())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
      return;
    }
    NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);
    // The start time is shifted by Server.cavEpochDiffTime and made relative to the flowpath
    // timestamp. The error record therefore carries an offset, unlike the 'T' record, which
    // appends startTime unchanged.
    long relativeStartTime = startTime - Server.cavEpochDiffTime -NDTransactionManager.getContext().getFlowPathTimeStampInMS(); 
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    // E - Backend Error
    sb.append('E').append(NDTransactionManager.getContext().getSeqNumberForTierCallOut()); 
    // The tier callout sequence number is cleared once it is written into the 'E' record. Later
    // callouts start from 0, and the exception path then assigns a fresh sequence from
    // getSeqNum().
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);	//reset
    sb.append(':').append(NDBackendMonitor.getBackendMetaId(BackendName)).append(':').append(duration);//Backend metaid
    sb.append(':');
    // A negative backend type leaves this field empty but keeps its ':' separator, so the field
    // positions stay fixed for parsing.
    if(typeBackend > -1)
    sb.append(typeBackend);
    
    // A negative id is written as "-" so the field is never empty.
    if(id >= 0)
      sb.append(':').append(id);
    else
      sb.append(":-");

    sb.append(':').append(relativeStartTime);
    sb.append(':');
    // A status code of zero or less leaves the field empty, and the separator is still kept.
    if(statusCode > 0)
      sb.append(statusCode); 
    else
      sb.append("");
    
    sb.append(':').append(resourceID);
    
    // When network delay capture is off, two empty fields are still written, so the record layout
    // does not depend on this flag.
    if(enableCaptureNetDelay) 
      sb.append(':').append(NDTransactionManager.getContext().getNetworkDelayInRequest()).append(':').append(NDTransactionManager.getContext().getNetworkDelayInResponse());
    else
      sb.append(":").append(":");
    
    // In method-exit-only mode the record carries the call depth plus one and ends with '|'.
    // Otherwise it ends with '_' and has no depth field.
    if(isDumpOnlyMethodExitInFP)
    {
      sb.append(':').append(NDTransactionManager.getContext().getCallStackDepth() + 1);
      sb.append('|');
    }
    else
    {
      sb.append('_');
    }
    
    // The blob is handed on after every record, so the flowpath sequence may be flushed at this
    // point.
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }
  
  public static void handleIntegrationPointMonitorExceptionCase(Throwable th) throws Throwable
  {
    String backendName;
    double duration;
    long startTime;
    
    try
    {
      if(!validateCondition())
       {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIntegrationPointMonitorExceptionCase called. Returning as Validation condition failed.");
         return;
       }
      startTime = NDTransactionManager.getContext().getTierStartTime();
      // A zero tier start time means the exit for this callout was already handled, because
      // clearAllCalloutThreadLocals ran earlier. Without this check the same callout would be
      // recorded twice.
      if(startTime == 0)
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIntegrationPointMonitorExceptionCase called. Returning as startTime is found 0. It means exit record is called twice."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun 
            + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
         return;
        }

      //Getting duration in millisec.
      duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      // Truncates the nanosecond difference to whole microseconds and then divides by 1000, so
      // duration is in milliseconds with at most three decimals. For example, 2,345,678 ns becomes
      // 2345 µs, which gives 2.345 ms.
      duration = ((long)(duration / 1000)) / (double)1000; 

      backendName = NDTransactionManager.getContext().getTierBackendName();
      // An empty backend name means the callout was not set up through
      // saveBackendInfoInThreadLocal at entry. Such callouts are skipped instead of being recorded
      // under an empty name.
      if("".equals(backendName))
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIntegrationPointMonitorExceptionCase called. Returning as backend name is not set at init time. It means current callout is not as new backend design,"
          + " new design is not applied to Coherence, cloudant and memecache callouts."
          + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
          + ", currentTestRun= " + currentTestRun
          + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
          + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
        return;
      }
      
      showStackTrace(backendName);
      
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is "+backendName);

      if(NDTransactionManager.getContext().isHttpCallOut()) 
      {
        // Coherence and CouchDB callouts update per-thread counters instead of appending an 'E'
        // record. The first exception in a flowpath also signals the start of that backend's
        // calls, and isFirstTime is cleared before that signal is sent.
        if(backendName.equalsIgnoreCase("Coherence"))
        {
          ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
          if(cbdObj.isFirstTime)
          {
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
          }
          NDExceptionStats.handleExceptionParameters(startTime, th, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
          cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true); 
        }
        else if(backendName.equalsIgnoreCase("NoSQLDB_CouchDB"))
        {
          ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
          if(cbdObj.isFirstTime)
          {
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
          }
          NDExceptionStats.handleExceptionParameters(startTime, th, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
          cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true); 
        }
        else
        {
          NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);
          
          // A sequence number is assigned only if none was set yet, so the exception stats and the
          // 'E' record share the same number. The exception stats are handled first, because
          // appendBackendCallOutInfoIn2RecordError resets the sequence to 0.
          if(NDTransactionManager.getContext().getSeqNumberForTierCallOut() == 0)
          {
            NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
          }
          NDExceptionStats.handleExceptionParameters(startTime, th, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
          // The id is -1, so the id field becomes "-". The status code is 0, so the status field
          // stays empty.
          appendBackendCallOutInfoIn2RecordError(backendName, duration, NDTransactionManager.getContext().getTierBackendType(), -1, NDTransactionManager.getContext().getTierStartTime(), 0, NDTransactionManager.getContext().getTierBackendURL());
        }
        
      }
      // Thread locals are cleared only on the normal path. If an exception is caught here, they
      // remain set.
      clearAllCalloutThreadLocals();
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleIntegrationPointMonitorExceptionCase", "Ignoring current HTTP Callout, due to exception coming.", ex);
    }
    finally
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " value of AWS_SERVER : " + DeployementEnum.AWS_LAMBDA.value);
      // The original throwable is rethrown unless running on AWS Lambda
      if(NDTransactionManager.getContext().getDeployementMod() == DeployementEnum.AWS_LAMBDA.value)
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "handleIntegrationPointMonitorExceptionCase", " value of AWS_SERVER : " + DeployementEnum.AWS_LAMBDA.value);
      }
      else
      {
        throw th;
      }
    }
  }
  
  public static void handleHTTPMemcachedBackendCallExit()
  {
    double duration;
    
    try
    {
      if(!validateCondition())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
        return;
      }
      
      //Getting duration in millisec.
      duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      // Same millisecond conversion as in the exception path: whole microseconds divided by 1000.
      duration = ((long)(duration / 1000)) / (double)1000; 
     
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Memecached Callout is MemCache");
     
      NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);

      appendBackendCallOutInfoIn2Record(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierStartTime(), NDTransactionManager.getContext().getTierBackendURL());
      // Clears the callout thread locals after the record is written, so a repeated exit finds no
      // state.
      clearAllCalloutThreadLocals();
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPMemcachedBackendCallExit", "Ignoring current HTTP Callout, due to exception coming.", ex);
    }
  }
  
  public static String handleHTTPBackendCall(URL urlObj, long startTime, long startTimeInNano)
  {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as conditions are failed.");
      // Returns null when validation fails, so callers must accept a null correlation id.
      return null;
    }
    
    // "HTTP_" and type 1 identify this callout as HTTP. The saved start times are what the exit
    // handlers later measure against.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, urlObj);
    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    
    return tierCalltrxID;
  }
  
  public static void appendBackendCallOutInfoIn2RecordWithStatusCode(String BackendName, double duration, long id, int typeBackend, long startTime, long resourceID, int statusCode)
  {
    if(!NDTransactionManager.getContext().isValidContext())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validContext returned true so returning without appending backend record.");
      return;
    }
    
    NDTransactionManager.getContext().setCalloutCount(NDTransactionManager.getContext().getCalloutCount() + 1);
    StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
    //T - Backend Call
    sb.append('T').append(NDTransactionManager.getContext().getSeqNumberForTierCallOut());//store seq num of Tier callout
    // When body capture is enabled, the current sequence number is stored to mark where
    // request-side response body checks stop for this callout.
    if(!ReqResBodyProcessor.IscaptureBodyDisable())
    {
      //below line is added to mark the seq. before whom Res and Res headers needs to check on request side backend callout 
      NDTransactionManager.getContext().setTierCalloutSeqForReqResBodyCapture(NDTransactionManager.getContext().getSeqNum());
    }
    sb.append(':').append(NDBackendMonitor.getBackendMetaId(BackendName)).append(':').append(duration);
    sb.append(':');
    if(typeBackend > -1)
    sb.append(typeBackend);
    
    if(id >= 0)
      sb.append(':').append(id);
    else
      sb.append(":-");

    // Here startTime is appended as given, unlike the 'E' record, which makes it relative.
    sb.append(':').append(startTime);
    sb.append(':').append(resourceID);
    if(enableCaptureNetDelay) 
      sb.append(':').append(NDTransactionManager.getContext().getNetworkDelayInRequest()).append(':').append(NDTransactionManager.getContext().getNetworkDelayInResponse());
    else
      sb.append(":").append(":");
    // In this record the status code comes after the network delay fields; in the 'E' record it
    // comes before resourceID. Keep each order as it is.
    sb.append(':');
    if(statusCode > 0)
      sb.append(statusCode);
    else
      sb.append("");	
    if(isDumpOnlyMethodExitInFP)
    {
      sb.append(':').append(NDTransactionManager.getContext().getCallStackDepth() + 1);
      sb.append('|');
    }
    else
    {
      sb.append('_');
    }
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }

  
  /**
   * Records an FTP callout.
   * @param host Host name of the FTP server.
   * @param url URL which is to be accessed.
   * @param port Port number of the FTP server.
   * @param command FTP command to be performed on the URL.
   * @param argument Argument of the FTP command.
   */
  public static void handleFTPBackendCall(String host, String url, int port, String command, String argument)
  {
    // A null host or url ends the call before any depth or thread-local change.
    if((null == host) || (null == url))
    {
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleFTPBackendCall , url or host name for ftp callout is null." + "Hence returning");
      return;
    }
    if (bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Command : " + command + " Argument : " + argument + " URL : " + url + " Hostname : " + host + " Port : " + port);
    // A null argument becomes "NA", so the query never contains "null".
    if(argument == null)
      argument = "NA";
    String query = command + " " + argument;
    try
    {
      if(!NDSQLProcessor.validateDBConditions())
        return;
      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      // The depth is incremented before the check. Nested calls return without recording, and only
      // the outermost call (depth 1) is recorded.
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      
      if(dbCallDepth != 1)
        return;
      
      // This filter is matched against the raw, unescaped query text.
      if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(query))
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared FTP query filtered. Query/Method Name = " + query);
        return;
      }
      long startTime = System.currentTimeMillis();    // start time in mili sec
      long startTimeInNano  = System.nanoTime();      // start time in nano sec
      
      if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth()
                  + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath()
                  + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR="
                  + NDTransactionManager.getContext().getTestRunNumber());
      // Defaults to 1 if the query cannot be processed. The query is never null here, because it
      // is built by concatenation.
      long sqlID = 1;
      
      String escapeNoSql = null;   
      if(null != query)
      {
        StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
        sb.setLength(0);
        // The query is upper-cased and HTML-escaped before prepared-query lookup, so lookups
        // ignore case.
        Encoding.escapeHTML(sb, query.toUpperCase());    //HTML entity encoding of the query
        escapeNoSql = sb.toString();
        sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);    //check if it is prepared query, process and get the ID of the query
      }
      // The start times are taken before escaping and lookup, so that processing time is included
      // in the callout duration.
      handleFTPCallOutCase(startTime, startTimeInNano, sqlID, url, host, port);
    }
    catch(Exception ex2)
    {
      if(bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleFTPBackendCall", "Error in dumping call out record.", ex2);    
    }
  }
  
  /**
   * Generates the FTP backend name and saves the callout info in thread locals.
   */
  public static void handleFTPCallOutCase(long startTime, long startTimeInNano, long sqlId, String url, String host, int port) 
  { 
    String backendName = "";
    if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleFTPCallOutCase called.");
    try
    {
      backendName = NDBackendManager.generateFtpBackendName(url, host, port);
      // 22 - FTP backend type
      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 22, sqlId);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleFTPCallOutCase called save threadlocal having value" +  NDTransactionManager.getContext().getTierBackendName());                                    
    }
    catch(Exception ex)
    {
      if(bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleFTPCallOutCase","Exception occurred while handling  callout case.", ex);                                      
    }
  }
}

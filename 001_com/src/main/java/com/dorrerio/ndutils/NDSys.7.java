package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import java.net.URI;
import java.net.URL;

public class NDSys
{
  public static int enableAutoInstrumentation = 1;


  /****************** NetDiagnostic fields **************************************************************************************/
  
  private static long resourceID = 0;
  
  public static long currentTestRun = 0; // This testRun is just to check whether this is changed for any new test run
  
  public static int bciTraceLevel = 0;
  
  public static void handleHTTPBackendCallForWeblogicSaaj(Object urlObj, long startTime, long startTimeInNano)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallForWeblogicSaaj");

    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall1 called. Returning as conditions are failed.");
      return;
    }

    if(startTime == 0 || urlObj == null)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return;
    }

    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "HTTP_", 1, urlObj);
    
   
  }
  
  
  /**
   * Common step for URL based callouts: escape the URL text, map it to a resource id and hand off
   * to the overload that stores the backend info in the thread context. The shared SQL
   * StringBuilder from the context is reset before use, and its contents are overwritten.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano,  String prefix, int backendType, Object urlObj)
  {
    long resourceID = 0;
    String backendName = null;
    try
    {
       // Throws NullPointerException when urlObj is null. The catch below logs the error and
       // records nothing for this callout.
       String uri = urlObj.toString();
       backendName = NDBackendManager.generateHTTPBackendName(uri);
       String backendResourceURL = uri.toString();
       if(null != backendResourceURL)
       {
         StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
         sbb.setLength(0);
         Encoding.escapeHTML(sbb, backendResourceURL);
         String escapeURL = sbb.toString();
         // When the URL string is null, resourceID stays 0 and the backend is still saved under
         // its generated name.
         resourceID = checkAndProcessResourceURl(escapeURL);
       }
       saveBackendInfoInThreadLocal(startTime, startTimeInNano,  resourceID, backendType, backendName);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception in generating backendName.", e);
    }
  }
   
  /**
   * Exit hook for an FTP callout. Monitors are updated for every outermost exit that passes the
   * checks below, whether the status code marks success or error, and then either a grouped
   * counter, a success record or an error record is written.
   */
  public static void dumpCallOutRecordForFTPExit(int statusCode)
  {
    if(bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","inside dumpCallOutRecordForFTPExit, Status Code : " + statusCode);
    try
    {
      //Check if backend instrumentation busy then return.
      if(!NDSQLProcessor.validateDBConditions())
        return;
      
      // The depth has to be lowered before it is tested on the next line. Otherwise the outermost
      // exit would still see depth one and return without writing anything.
      NDSQLProcessor.handleDepthAtDBCallExit();
      
      // Nested callouts raise the backend call depth. Only the outermost exit, at depth zero,
      // records the call, so one FTP operation is never counted twice.
      if(NDTransactionManager.getContext().getBackendCallDepth() > 0)
        return;

      if(NDTransactionManager.getContext().getTierStartTime() == 0)
      {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpCallOutRecordForFTPExit", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return;
      }
      
      // Measured against the tier start time in nanoseconds kept in the thread context, so this
      // only means something after a matching entry set that value; a zero millisecond start time
      // is rejected just above for that reason.
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      
      //Converting nano(10 raised to power 9) second into millisecond so divide by 10 raised to power 6
      // Rounding up to 3 digit after . and combining us with milli sec
      duration = (long)(duration/1000.0)/1000.0;
      
      //tell monitor FTP Callout call complete
     
      boolean isSuccess = false ;
      
      // statusCode is used directly as an index, so a negative value or one past the table length
      // throws ArrayIndexOutOfBoundsException, which the catch below turns into a logged error
      // with no record written.
      if(!NDBTManager.arrErrorCodes[statusCode])  
      {
        isSuccess = true ;
        NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, isSuccess);
       
      }
      else
      {
      //Monitors are updated for error status codes too, with isSuccess as false
        NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, isSuccess);
      }
         
      // Start offset of this callout within the flowpath: tier start minus the epoch difference
      // minus the flowpath timestamp, all in milliseconds. For example 10,500 - 10,000 - 300 gives
      // 200 ms into the flowpath.
      long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      
      //If duration/response time is less than grouping threshold then increment counter else dump record
      if(NDSettings.ndSQLSettings.groupedQueryThreshold > duration)
      {	
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "return groupedQueryThreshold");
      	NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
        String backendName = NDTransactionManager.getContext().getTierBackendName();
        // The first grouped call on this thread creates the counters and writes a header record.
        // Later fast calls only update the counters held in the context.
        if(null == groupedQueryObj)
        {
          	int bID = NDBackendMonitor.getBackendMetaId(backendName);
          	int backendtype = NDTransactionManager.getContext().getTierBackendType();
          	groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);
          	NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
          	// The counter object is stored in the context before the header record is appended, so
          	// the next fast call finds it and does not append the header a second time.
          	NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), 7L, relativeStartTime, 0L);
        }
       
        //As this queries have to be grouped because it responsetime is less then grouping threshold
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
       
      }
      else if(!NDBTManager.arrErrorCodes[statusCode])
      {	
    	  appendBackendCallOutInfoIn2RecordWithStatusCode(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, 0, statusCode);
      }
      else  
      {	
    	  appendBackendCallOutInfoIn2RecordError(NDTransactionManager.getContext().getTierBackendName(),  duration, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), relativeStartTime, statusCode, 0);
      }
    
      // Runs only after a record or counter update has been made. Any early return above leaves
      // the callout thread locals as they are.
      clearAllCalloutThreadLocals();
      }
      catch(Exception e)
      {
        if(bciTraceLevel > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpCallOutRecordForFTPExit", "Error in dumping method exit.", e);
      }

  } 
  
  public static String handleHTTPSpringRestTemplateBackendCall()
  {
    // No header value is produced outside a traced target method (depth 0) or when the context
    // belongs to an older test run. Callers then get null and add no correlation header.
    if(NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
         if (Server.InstrumentationBusy)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPSpringRestTemplateBackendCall called. Returning null. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }

    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPSpringRestTemplateBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }

  /*
   * This function is being used to parse the auto instrumentation mode
   *  
   * parseAndSetAutoInstrumentationMode
   * @param mode
   */
  public static void parseAndSetAutoInstrumentationMode(String mode)
  {
    try
    {
      // A null mode throws inside the try and is only logged. enableAutoInstrumentation keeps its
      // previous value on any parse failure, while every numeric value other than 1 turns it off.
      int value = Integer.parseInt(mode.trim());
      if(value == 1)
      {
        enableAutoInstrumentation = 1;
      }
      else
      {
        enableAutoInstrumentation = 0;
      }
    }
    catch(Exception ex)
    {
      if(bciTraceLevel > 1)
        NDListener.logBCIError("NA", "Inalid Value provided for autoInstrumentation flag in nd.conf. BCI will ignore this");
    }
    
    
  }
  
  public static int getEnableAutoInstrumentation(){
    return enableAutoInstrumentation;
  }
 
  public static void handleHTTPBackendCallWithoutHeaders(URL urlObj, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall1 called. Returning as conditions are failed.");
      return;
    }

    if(startTime == 0)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return;
    }
    // Call the utility method
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, urlObj);
  }
  
  public static String getTierCalloutHeaderValue(){
    // Same gate as handleHTTPSpringRestTemplateBackendCall. Null means no tier callout header
    // value is available.
    if(NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      { 
        if (Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHessianBackendCall called. Returning null. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }

    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHessianBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }

  public static void handleHazelCastBackendCall(String collectionName, String serviceName, long startTime, long startTimeInNano)   
  {
    try
    {
      // The context sequence number is bumped before the backend is saved, so this callout gets
      // its own tier callout sequence number. No validateCondition check is done here.
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
      // Generate backendName
      String backendname = NDBackendManager.generateHazelCastBackendName(collectionName, serviceName);
      saveBackendInfoInThreadLocal(startTime, startTimeInNano,  backendname,  17);
    }
    catch(Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApacheCxfCallMethodCall", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  public static void handleFeignClientCallout(String url, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleFeignClientCallout called. Returning as conditions are failed.");
      return;
    }

    if(startTime == 0)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleFeignClientCallout called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return;
    }

    // Generate backendName for HTTP
    String backendName = NDBackendManager.generateHTTPBackendName(url);
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  backendName, 1);
  }

  public static void handleHessianBackendCall(long startTime, long startTimeInNano, URL urlObj)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHessianBackendCall called. Returning as conditions are failed.");
      return;
    }
    
    // Only the logged text differs between these two branches. A null urlObj throws
    // NullPointerException here, since this method has no catch.
    if(null != urlObj.getQuery())
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Hessian Callout occurs Here. Where URL = "+urlObj.toString()+ " Host : "+urlObj.getHost()+ " Port : "+urlObj.getPort()+ " Query : "+ urlObj.getQuery());
    }
    else
    {
       if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Hessian Callout occurs Here. Where URL = "+urlObj.toString()+ " Host : "+urlObj.getHost()+ " Port : "+urlObj.getPort()+ " Query : NotAvailable");
    }

    // Runs before the backend info is saved, using the full URL text.
    showStackTrace(urlObj.toString());
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "HTTP_", 1, urlObj);
  }

  public static String handleApacheHTTPBackendCall(long startTime, long startTimeInNano, String host, int port, Object urlObj)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApacheHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }

    long resourceID = 0;
    // Falls back to the host alone when no URL object is given, so both the resource id and the
    // backend name are built from the host.
    String backendResourceURL = host;
    if(null != urlObj)
    {
      backendResourceURL = urlObj.toString();
    }
    
    
    StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
    sbb.setLength(0);
    Encoding.escapeHTML(sbb, backendResourceURL);
    String escapeURL = sbb.toString();
    resourceID = checkAndProcessResourceURl(escapeURL);
    // The shared buffer is cleared again after use, so no URL text is left behind for the next
    // user of the context's SQL record.
    sbb.setLength(0);
    
    NDTransactionManager.getContext().setTierBackendURL(resourceID);
    
    // Call the utility method
    String backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(backendResourceURL, host, port);
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  backendName, 1);
    
    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApacheHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }
  
  public static String handleIBMHTTPAdapterBackendCall(String host, int port, String scheme, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIBMHTTPAdapterBackendCall called. Returning as conditions are failed.");
      return null;
    }

    // Call the utility method
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, host, port, scheme);
    
    String tierCalltrxID = getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIBMHTTPAdapterBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }
  
  public static String handleForceFullyHTTPSpringRestTemplateBackendCall()
  {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleForceFullyHTTPSpringRestTemplateBackendCall called. NDTransactionManager.getContext().tlSeqNumberForTierCallOut: " + NDTransactionManager.getContext().getSeqNumberForTierCallOut());
    
    // Resetting the tier callout sequence number to 0 comes before the header lookup, so the value
    // returned is built from a zeroed sequence number. It is still null under the depth and test
    // run gate.
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
    return getTierCalloutHeaderValue();
  }

  public static void handleHTTPClientJdk11(URI uri, long startTime, long startTimeInNano)
  {
    try
    {
      String url = uri.toString();
      // Exceptions from URI handling or from saving the backend are logged here and never reach
      // the instrumented HTTP client call.
      String tierCalltrxID = handleHTTPBackendCallWithHeaders(uri, startTime, startTimeInNano);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPClientJdk11 called for URI: " + url + ", tierCalltrxID: " + tierCalltrxID);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPClientJdk11", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }

  public static String handleHTTPBackendCallWithHeaders(URI uriObj, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJCHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }

    // A zero start time means the entry timing was never captured. Null is returned so that no
    // correlation header is added.
    if(startTime == 0)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJCHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      return null;// returing will return the null value in case when start time is 0
    }
    
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "HTTP_", 1, uriObj);

    String tierCalltrxID = getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJCHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    return tierCalltrxID;
  }

  public static void handleHttpKafkabackendCall(String topicName, long startTime, long startTimeInNano)
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as conditions are failed.");
      return;
    }

    // Kafka callouts take a new sequence number before saving, as the Hazelcast, NuData and Spring
    // WS handlers do. The HTTP URL handlers leave the sequence number unchanged.
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

    // Call the utility method
    saveBackendInfoInThreadLocal(startTime, startTimeInNano,  "KAFKA_", 23, topicName);
  }

  public static void handleHttpNudataBackendCall(String url, long startTime, long startTimeInNano) 
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpNudataBackendCall called. Returning as conditions are failed.");
      return;
    }

    try 
    {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
      // Generate backendName
      String backendName = NDBackendManager.generateBackendNameForNuDataEndPointAddress(url);

      long resourceID = 0;
      // A null url leaves resourceID at 0, but the call is still saved under the backend name
      // generated for it.
      if(null != url)
      {
         StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
         sbb.setLength(0);
         Encoding.escapeHTML(sbb, url);
         String escapeURL = sbb.toString();
         resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);  
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpNudataBackendCall", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
  /**
   * HTTP Based Callout using Spring WS framework.
   */
  public static void handleHTTPSpringWSbackendcall(String url, long startTime, long startTimeInNano) 
  {
    //Check if backend instrumentation busy then return.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPSpringWSbackendcall called. Returning as conditions are failed.");
      return;
    }

    try 
    {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

      // Generate backendName for HTTP
      String backendName = NDBackendManager.generateHTTPBackendName(url);
      long resourceID = 0;
      if(null != url)
      {
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        // Uses this class's own escapeHTML rather than Encoding.escapeHTML, which the other
        // handlers call.
        escapeHTML(sbb, url);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPSpringWSbackendcall", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
}

package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.lang.reflect.Field;
import java.net.URI;

public class NDSys {

  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();

  public static long currentTestRun = 0;
  public static int bciTraceLevel   = 0;

  /**
  * This function takes a URI object without headers and also sets the
  * sequence number for the tier callout.
  * 
  * @param uriObj
  * @param startTime
  * @param startTimeInNano
  */
 public static void handleHTTPBackendCallWithoutHeadersAsync(URI uriObj, long startTime, long startTimeInNano){
   // Returns without saving anything when the context check fails or no start time was passed, so
   // the exit handler later sees a zero tier start time.
   boolean debugCondition =  validateCondition();
   if (!debugCondition) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as conditions are failed.");
     return;
   }else if (startTime == 0){
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " +currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
     return;
   }
   // Backend name prefix "HTTP_" and type 1 are stored with the start times so the exit handler
   // can read them from the context.
   saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, uriObj);
   // Unlike the synchronous variant, the async path also stamps the tier callout with the next
   // thread-local sequence number, after the backend info is saved.
   NDTransactionManager.getContext().setSeqNumberForTierCallOut(IncreamentAndGetThreadLocalSeqNumber());
   return;
 }
 
 /**
 * This function takes a URI object without headers.
 * 
 * @param uriObj
 * @param startTime
 * @param startTimeInNano
 */
public static void handleHTTPBackendCallWithoutHeaders(URI uriObj, long startTime, long startTimeInNano){
   boolean debugCondition =  validateCondition();
   if (!debugCondition) {
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as conditions are failed.");
     return;
   }else if (startTime == 0){
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " +currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
     return;
   }
  saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, uriObj);
  return;
}

/****************************************
* savingStatusCode() : In this function, we are saving status code in thread local POJO
* @param statusCode
******************************************/
public static void savingStatusCode(int statusCode) {
  NDTransactionManager.getContext().setIntegrationPointStatusCode(statusCode);
}

/**************************************************
* statusCodeCapture() : it returns the status code saved in threadLocal
* @return
***************************************************/
public static int statusCodeCapture() {
  return NDTransactionManager.getContext().getIntegrationPointStatusCode();
}

/**
 * This is method to get End state of HTTP call.
 * @param statusCode
 */
public static void handleHTTPBackendCallMonitor(int statusCode){
  if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called status code is-" + statusCode);

  boolean debugCondition =  validateCondition();
  if (!debugCondition) {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
    return;
  }
  long startTime = NDTransactionManager.getContext().getTierStartTime();
  // A zero tier start time means the matching entry was never recorded or the exit was already
  // handled, so the call is ignored.
  if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  // Tier start time in nanoseconds is subtracted from now, so the result is nanoseconds; 2,500,000
  // ns gives 2.5 after the two steps below.
  double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
  // Nanoseconds are first truncated to whole microseconds by the long cast, then divided to
  // milliseconds, keeping three decimals: 2,345,678 ns becomes 2345 then 2.345 ms.
  duration = (long) (duration / 1000.0) / 1000.0;
  handleURLInCaseOfHTTPCallout( statusCode, duration);
}

private static void handleURLInCaseOfHTTPCallout(int statusCode, double duration){
  String vector;
  try {
   
    long id = -1;
    
    // Start time relative to the flow path: tier start minus the epoch difference minus the flow
    // path timestamp, all in milliseconds.
    long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime()) - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
    vector = NDTransactionManager.getContext().getTierBackendName();
      
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Generated vector for HTTP Callout is " + vector + "status code is " + statusCode);
    }
    // handling of error call out 
    boolean isSuccess = false;
    // The status code indexes the error table directly, so a code outside the table's range throws
    // and is caught below, dropping this callout.
    if(!NDBTManager.arrErrorCodes[statusCode]){
      isSuccess = true;
      NDBackendMonitor.updateBackendMonitoringData(vector, duration, isSuccess);
      appendBackendCallOutInfoIn2RecordWithStatusCode(vector, duration, id, NDTransactionManager.getContext().getTierBackendType(), relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), statusCode);
    } else {
      NDBackendMonitor.updateBackendMonitoringData(vector, duration, isSuccess);
      appendBackendCallOutInfoIn2RecordError(vector, duration, NDTransactionManager.getContext().getTierBackendType(), id, NDTransactionManager.getContext().getTierStartTime(), statusCode,  NDTransactionManager.getContext().getTierBackendURL());
    }
    // clear backend call out related thread local variable now 
    clearAllCalloutThreadLocals();
  } catch (Exception e) {
    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    return;
  }
}

/**
 * we are going to extract reponseCode from inner variable in  this function.
 * @param httpURLConnection
 * @return
 */
public static int getResponseCodeFromSunHttpURLConnection(Object httpURLConnection){
  try{
    // The responseCode field is looked up on the superclass of the runtime class, so this only
    // works when the object is a direct subclass of the class declaring that field.
    Field responseCodeField = httpURLConnection.getClass().getSuperclass().getDeclaredField("responseCode");
    responseCodeField.setAccessible(true);
    int value =  (Integer)responseCodeField.get(httpURLConnection);
    return value;
  }catch(Exception e){
    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getResponseCodeFromSunHttpURLConnection", "failed to extract responseCode", e);
  }
  // Returns 0 when the field cannot be read, which callers cannot tell apart from a real code.
  return 0;
}


public static void handleRabbitmqCallEntry(String destination, int port, long starttime, long starttimeInNano){
  String vendorName = "RABBITMQ";
  String brokerID = destination+":"+port;
  String subID  = "NA";
  
 // On failed conditions the entry returns before any sequence number or backend info is saved.
 if(!validateCondition() ){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleRabbitmqCallEntry called. Returning as conditions are failed.");
     return;
   }
  try {
   String backendname  = NDBackendManager.generateJMSBackendName(vendorName, brokerID, subID);
   // The sequence number is assigned before the backend info is saved, the reverse of the async
   // HTTP path.
   NDTransactionManager.getContext().setSeqNumberForTierCallOut(IncreamentAndGetThreadLocalSeqNumber());
   // The backend name is built from the vendor, a host:port broker id and subscriber "NA"; type 13
   // is stored with it.
   saveBackendInfoInThreadLocal(starttime, starttimeInNano, backendname, 13);
   if(getBCITrace()>2){
     NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "in handleRabbitmqCallEntry", "The destination for the jms callout:"+destination.toString());
   }
  }catch (Exception e) {
  
     NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRabbitmqCallEntry", "Ignoring current HTTP Callout, due to exception coming.", e);
   }
  
}

public static void handleHTTPCoherenceBackendCallMonitor(String methodName, long startTime){
  
  if(!NDBackendManager.isBackendMonitorEnabled())
    return;
 
  boolean status = validateCondition();
  if(!status){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPCoherenceBackendCallMonitor called. Returning as conditions are failed.");
     return;
  }
  if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPCoherenceBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  // Duration is wall-clock milliseconds since the passed start time, cast to int.
  int duration =  (int)(System.currentTimeMillis() - startTime);
  showStackTrace(methodName);
  int sub_type_id = -1;
  // Method names map to fixed sub-type ids, case-insensitive; any other name keeps -1. A null
  // method name throws here.
  if(methodName.equalsIgnoreCase("get")){
    sub_type_id = 2;
  }else if(methodName.equalsIgnoreCase("getAll")){
    sub_type_id = 3;
  }else if(methodName.equalsIgnoreCase("put")){
    sub_type_id = 0;
  }else if(methodName.equalsIgnoreCase("putAll")){
    sub_type_id = 1;
  }else if(methodName.equalsIgnoreCase("remove")){
    sub_type_id = 4;
  }
  String backendName = "Coherence";
 if( NDBackendMonitor.getBackendMonTraceLevel() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Coherence Callout is " + backendName);

  NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
  // Type 3 marks this as a Coherence callout; the Memcached handler uses 5.
  appendBackendCallOutInfoIn2Record(backendName, duration, 3, sub_type_id, NDTransactionManager.getContext().getTierStartTime(), NDTransactionManager.getContext().getTierBackendURL());
  return;
}

public static void handleCustomCallout(String methodName, long startTime, long startTimeInNano) {
  if(!NDBackendManager.isBackendMonitorEnabled())
    return;
     
  boolean status = validateCondition();
  if(!status){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCustomCallout called. Returning as conditions are failed.");
    return;
  }else if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCustomCallout called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  
  String backendName = methodName;
  try{
    // Falls back to the method name itself when the configured lookup throws.
    backendName = NDClassTypeConfig.getCustomCalloutBackendName(methodName);
  }catch(Exception e){
    if(getBCITrace() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleCustomCallout", "Unable to set backendName for Custom Call out", e);
  }
  
  // The context sequence number is incremented in place and reused for this tier callout.
  NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
  NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
  // Type 8 is stored for custom callouts.
  saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 8);
  
}

 public static String handleCustomLogUpdation(String logMessage) {
    // Buffer the message for other log modules
    NDSysEx.addLogInBuffer(logMessage);
    if(!NDAppLogHandler.enableUpdateLogMsgForNF){
      return logMessage;
    }
    // The TOPO tag is only added when the current test run matches the context's NF test run
    // number.
    if (NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumberNF()) {
      try {
        //If it has [TOPO] in logMessage then return
        if(null != logMessage && logMessage.indexOf("[" + "TOPO") != -1) {
          return logMessage;
        } else {
          logMessage = logMessage + " "+ "[" + "TOPO"+":"+ NDTransactionManager.getContext().getTestRunNumber() + ":" + NDSettings.ndBCISettings.getTierName() + ":" + NDSettings.ndBCISettings.getAppServerName() + ":" + NDSettings.ndBCISettings.getAppName()+"]";
        }
      }catch (Exception e){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleCustomLogUpdation unable to update message for custom logger");
      }
    }
    // Outside a tracked flow path the message is returned with at most the TOPO tag, without the
    // FP tag.
    if (NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Returning updateLogMessage. LogCompleteFlowPath= "
                + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= "
                + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
                + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return logMessage;
    }
    try {
      String nvSid = NDTransactionManager.getContext().getNVSid();
      try {
        // A numeric session id is normalised through long parsing, which drops leading zeros, e.g.
        // "007" becomes "7"; a non-numeric id is kept as is.
        long sid = Long.parseLong(nvSid);
        nvSid = sid + "";
      } catch (Exception e) {
        if (NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while converting session Id to long", e);
        }
      }
  
      // FP tag fields in order: test run, transaction id, first tier flow path id, ND session id,
      // NV session id, NV page id.
      logMessage += " " + "[" + "FP" + ":"
            + NDTransactionManager.getContext().getTestRunNumber() + ":" + NDSys.getTrxId() + ":"
            + NDTransactionManager.getContext().getFirstTierFPIDSys() + ":" + NDTransactionManager.getContext().getNdSid()
            + ":" + nvSid + ":" + NDTransactionManager.getContext().getNVPid() + "]";
        // The newline is added only after the FP tag, so messages without it never get the
        // newline.
        if (NDAppLogHandler.appendNewLineAtApplicationLog)
          logMessage += '\n';
      } catch (Exception e) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleCustomLogUpdation unable to update message for custom logger");
      }
   
      return logMessage;
  }
 
 public static void handleHTTPMemcachedBackendCallMonitor(String methodName, long startTime){
  
  if(!NDBackendManager.isBackendMonitorEnabled()){
    return;
  }
  boolean status = validateCondition();
  if(!status){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as conditions are failed.");    
    return;
  }
  if (startTime == 0){
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    return;
  }
  
  // Duration is wall-clock milliseconds since the passed start time, cast to int.
  int duration =  (int)(System.currentTimeMillis() - startTime);
  showStackTrace(methodName);
  //taking default sub-type as -1.
  int sub_type_id = -1;
  //for handling get and fetch create sub-type id as same.
  if(methodName.equalsIgnoreCase("get0") || methodName.equalsIgnoreCase("fetch0")){
    //2 stands for get cache operation.
    sub_type_id = 2;
  }else if(methodName.equalsIgnoreCase("getMulti0")){
    sub_type_id = 3;
  }else if(methodName.equalsIgnoreCase("add0")){
    sub_type_id = 0;
  }else if(methodName.equalsIgnoreCase("delete0")){
    sub_type_id = 4;
  }else if(methodName.equalsIgnoreCase("replace")){
    sub_type_id = 5;
  }
  String backendName = "MemCache";
 if( NDBackendMonitor.getBackendMonTraceLevel() > 1)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Memecached Callout is " + backendName);
  NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
  appendBackendCallOutInfoIn2Record(backendName, duration, 5, sub_type_id, NDTransactionManager.getContext().getTierStartTime(), NDTransactionManager.getContext().getTierBackendURL());
  return;
}
 /**
  * validating asynch method - 
  * checking that the context is valid or not
  * 
  * @return
  */
 static boolean validateAsyncStartCondition() {
   
   // Same checks as validateCondition limited to context validity; invalid context here returns
   // false.
   NDSysEx.dumpStackTracedebug100Record();
   if (!NDTransactionManager.getContext().isValidContext()) {

     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
     NDSysEx.printSocketStackTrace();
     return false;
   }
   return true;
 }
 
 

 /**
  * validating pojo is in healthy condition or not, like
  * 1. context on 
  * 2. BTObj not null
  * 3. backend call depth is 0
  * 
  * @return
  */
 static boolean validateCondition() {
   NDSysEx.dumpStackTracedebug100Record();
   if (!NDTransactionManager.getContext().isValidContext()) {

     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning true as the Capturing Keyword off transaction was enabled!");
     NDSysEx.printSocketStackTrace();
     // When the context is not valid this returns true, not false, so callers go on to record the
     // callout; validateAsyncStartCondition returns false for the same case.
     return true;
   }
   // A target depth of 0 or a test run that differs from the current one means this thread is not
   // inside a tracked flow path, so no callout is recorded.
   if (NDTransactionManager.getContext().getTargetDepth() == 0 || NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
     NDSysEx.printSocketStackTrace();
     if(NDBackendMonitor.getBackendMonTraceLevel() > 1  && Server.InstrumentationBusy) 
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
     return false;
   } else{
     if(null ==  NDTransactionManager.getContext().getBTObj()){
       NDSysEx.printSocketStackTrace();
       if(getBCITrace()>2){
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validateCondition :  BT Object is coming null, so returning" +  NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun="+NDSys.currentTestRun + " LocalTestrun="+ NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDSys.getTrxId());
       }
       return false;
     }
     // A nonzero backend call depth means the thread is already inside a backend call, so nested
     // callouts are not recorded a second time.
     if(NDTransactionManager.getContext().getBackendCallDepth()!= 0){
       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false as current thread's backend depth is not 0. NDTransactionManager.getContext().getBackendCallDepth(): " + NDTransactionManager.getContext().getBackendCallDepth()); 
       return false;
     }
   }
   return true;
 }
}

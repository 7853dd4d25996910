package com.dorrerio.ndutils;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NDSys {

  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();

  public static int logNonNSFlowpath = 0;

  private static int fpMaxAllowedAgeInMS = 300000;  // 5min

  private static long ndSessionIdleTimeOutSecs = 1800000L;

  public static int coookiecorruptCount = 0;

  static DateFormat df = DateFormat.getDateTimeInstance();

    public enum BCIPctOption {
    FORCEFUL,
    PERCENT100,
    INCLUDE,
    EXCULED,
    LEVELONE,
    NVREQ,
    CHILDFP,
    NONE
  }

  private static long totalNewFlowpathCount = 0;
  public static float bciInstrSessionPctVal = 0.0f;
  public static int bciTraceLevel;
  
  private static int entryMethodMaxDepth = 0;

  public static int enableCpuTime = 0;        // 0 - Off;               1 - On at methodDepth 0
                                              // 2 - On at all levels;  3 - On at both levels 
  public static int enableMethodBreakDownTime = 0;    // 0 - Off;           1 - On at methodDepth 0
                                                        // 2 - On at all levels;  3 - On at both levels

  
  public static String updateLoggerAccessLog(String message, String logMethod){
    
    NDSysEx.addLogInBuffer(message);
    
    // Only when NF validation passes is the message tagged and sent on. Otherwise it is returned
    // unchanged.
    if(!NDAppLogHandler.validationNF()){
      return message;
    }
    
    // A message already carrying a "[TOPO" tag is returned as is, so the key is never appended
    // twice.
    if( null != message && message.indexOf("[TOPO") != -1){
      return message;
    }
    try {
      
      // The key lists transaction id, first-tier flowpath id, ND session id, NV session id and NV
      // page id, separated by ':'.
      String nfKey = NDAppLogHandler.NF_TOPO_MSG+ NDAppLogHandler.NF_FP_MSG + NDTransactionManager.getNFContext().getTrxId()
                                                                                      + ":"+NDTransactionManager.getNFContext().getFirstTierFPIDSys()
                                                                                      + ":"+NDTransactionManager.getNFContext().getNdSid() 
                                                                                      + ":"+NDTransactionManager.getNFContext().getNVSid() 
                                                                                      + ":"+NDTransactionManager.getNFContext().getNVPid() + "]";
      message = message.trim();
      message +=  nfKey;
       
      // Dump the message as JSON to the NF data dispatcher
      if(isStartDumpingNFData()){
          int count = 0;
          String jasonMessage = makejasonObjectOfMessage(message, logMethod);
          // Each char is narrowed to its low byte, so only single-byte characters pass through
          // unchanged. count always ends equal to the array length.
          byte[] byteArr  = new byte[jasonMessage.length()];
          for(int i=0;i<jasonMessage.length();i++){
            byteArr[i] = (byte)jasonMessage.charAt(i);
            count++;
          }
          if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"dumping NF Log Data................");
          }
          NDNFDataDispatcher.dumpData(byteArr, count);
          
      }
      
      // The newline is added after the JSON dump, so dumped data never carries it.
      if(NDAppLogHandler.appendNewLineAtContainerLog){
        message += '\n';
      }
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"in updateJettyLogbackAccessLog unable to update message for custom logger");
    }
    return message;
     
  }
  
  /**
   * Calls the no-arg method named statusLine on the response, then the no-arg method named
   * statusApI on its result. It returns 0 on a null response or on any reflection failure.
   */
  public static int getStatusCodeForApache(Object responseObject, String statusApI,String statusLine){
    Object responseStatusObject = null;
    int statusCode = 0;
    try{
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStatusCodeForApache--"+statusApI+"--"+ statusLine);
    }
  
    if(null != responseObject){
      Method method = responseObject.getClass().getMethod(statusLine);
      if(!method.isAccessible()){
         method.setAccessible(true);
       }
      responseStatusObject =  method.invoke(responseObject);
      statusCode = getStatusCode(responseStatusObject , statusApI);
    }
    }catch(Exception ex){
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "getStatusCodeForApache--"+statusApI+"--"+ statusLine , ex);
    }
    return statusCode;
  }
   
  public static int getStatusCode(Object responseStatusObject,String statusApI){
    int statusCode = 0;
    try{
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStatusCode method--"+statusApI);
    }
    if(responseStatusObject != null){
      Method method = responseStatusObject.getClass().getMethod( statusApI);
      if(!method.isAccessible()){
         method.setAccessible(true);
       }
      // The method must return an Integer. Any other type or a null result throws, is logged, and
      // gives 0.
      statusCode = (Integer)method.invoke(responseStatusObject);
    }
    }catch(Exception ex){
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "getStatusCodeFor--"+statusApI , ex);
    }
    return statusCode;
  }
  
  private static String makejasonObjectOfMessage(String message,String type){
    try{
       StringBuilder sb = new StringBuilder();
       // replacing " by %22
       if(message.indexOf("\"") != -1){
         message = message.replaceAll("\"", "%22");
       }
       
       //replacing \n by space
       if(message.indexOf("\n") != -1){
         message = message.replaceAll("\n", " ");
       }
     
       sb.append("{\"message\": \""+message+"\",");
       sb.append("\"type\": \""+type+"\",");
       // This replaces the shared static df, so any other user of df sees this pattern afterwards.
       df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
       String timestampAsString = df .format(new Date());
       // Each record ends with a trailing comma so that records can be joined one after another.
       sb.append("\"@timestamp\":\""+timestampAsString+"\"},");
       return sb.toString();
    }catch(Exception e){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unable to make jason for message in taranfer data from ND to NF"+e);
    }
    return message;
  }
  
  
  public static void initOnGenericEntryMethod(String genericServiceMethodFqm) throws Exception {
    if (bciTraceLevel > 2) {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,
               "initOnNoParamEntryMethod called.  thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth()
                       + ", threadLocalLogCompleteFlowPath= " +  NDTransactionManager.getContext().isLogCompleteFlowPath()
                       + ", threadTargetDepth= " +   NDTransactionManager.getContext().getTargetDepth()
                       + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth
                       + " threadID= " + Thread.currentThread().getId());
     }
     
     // Nothing is tracked unless instrumentation is active.
     if(!Server.InstrumentationBusy) return;
    
    // Depth 0 means no flowpath is open on this thread, so thread-local state is reset and a new
    // flowpath begins.
    if (0 ==  NDTransactionManager.getContext().getServiceMethodDepth()) {
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "New flow path starts with service method depth 0.");

      }
     
      NDTransactionManager.getContext().resetBTObj();
      NDTransactionManager.getContext().setReqQueueTime(-1L);
      // Thread locals are kept when the Undertow service entry is enabled.
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){
        resetAllThreadLocals();
        NDSys.resetSpecialLocals();
      }
      NDTransactionManager.getContext().setFlowpathType(2);
      checkFPGenMode(NDClassTypeConfig.getPatternForGenericEntry(genericServiceMethodFqm), null);
      generateNewFlowpath(null, null, null, null, null);
    } else {
      // Kill old flow path if flowpath age has exceeded limit
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime) - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      // A timestamp of 0 means none was ever set, so age is not checked. Otherwise a flowpath
      // older than 300000 ms (5 min) is treated as stale, ended and replaced. A younger one is
      // treated as a nested entry and only its depth is raised.
      if (0 != NDTransactionManager.getContext().getFlowPathTimeStampInMS() && fpCurrentAge > fpMaxAllowedAgeInMS) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Warning: New flow path started with service method depth not 0. Depth = " + NDTransactionManager.getContext().getServiceMethodDepth()
                                                     + ", Flowpath duration (" +  fpCurrentAge + "ms) has exceeded max flow path age ("
                                                     + fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = "
                                                     + NDTransactionManager.getContext().getTrxId());
        terminateFlowPath();
        NDSys.resetSpecialLocals();
        checkFPGenMode(null, null);
        generateNewFlowpath(null, null, null, null, null);
      } else {
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Processing Old flowpath, Current depth = "
        		  + "NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount
                            + ", NDTransactionManager.getContext().tlTargetDepth=" +  NDTransactionManager.getContext().getTargetDepth()
                            + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" +  NDTransactionManager.getContext().isLogCompleteFlowPath());
        }
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
        if (bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth()
                            + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
        }
      }
    }
  }
  
  
  private static void generateNewFlowpath(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader, String cavNVCookie) throws Exception {
    
    // The counter is not synchronized, so under concurrent threads it is approximate.
    totalNewFlowpathCount++;
    // On new flowpath, get and store current CPU time
    if (isCpuAtFlowpathLevel()) {
      checkAndGetFPCPUTime(false);
    }
    // On new flowpath, get and store current method break down time
    if (isMethodBreakDownAtFlowpathLevel()) {
      checkAndGetFPWaitTime(false);
      checkAndGetFPSyncTime(false);
    }
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,
              "generateNewFlowpath method called. Where fpID = " + nsFlowpathInstanceID  + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
    // Completeness and target depth are reset before the sampling decision, which may set them
    // again.
    NDTransactionManager.getContext().setLogCompleteFlowPath(false,BCIPctOption.NONE);
    NDTransactionManager.getContext().setTargetDepth(entryMethodMaxDepth);
    NDTransactionManager.getContext().setNonServiceMethodCount(0);
    NDTransactionManager.getContext().setServiceMethodCount(0);
    NDTransactionManager.getContext().resetSeqPfx();
    NDTransactionManager.getContext().resetSeqNum();
    NDTransactionManager.getContext().setFPHeaderDumped(false);
    handleNewFlowpathNonNS(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,cavNVCookie);
    
    if(null != NDTransactionManager.getContext().getBTObj()){
      String url = NDTransactionManager.getContext().getURL();
      if(null != url){
        // The parameters are appended only when a URL exists. A null parameter string would throw
        // here.
        url = url.concat("?").concat(NDTransactionManager.getContext().getURLParameters());
      }
      NDNetHavocMonitor.applyNetHavocInbound(NDNetHavocMonitor.HavocType.InBoundService_Failure, NDTransactionManager.getContext().getBTObj().getBtName(), url);
    }
    
    NDTransactionManager.getContext().setThreadId(Thread.currentThread().getId());
    NDTransactionManager.getContext().setThreadName(Thread.currentThread().getName());
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Processing for New flowpath completed. where flowpathInstanceID = " + 
      		NDTransactionManager.getContext().getTrxId()
                        + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
  }
  
  
  private static void generateNewFlowpathForRedirectionCase(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader) {
    
    totalNewFlowpathCount++;
    // On new flowpath, get and store current CPU time
    if (isCpuAtFlowpathLevel()) {
      checkAndGetFPCPUTime(false);
    }
    // On new flowpath, get and store current method break down time
    if (isMethodBreakDownAtFlowpathLevel()) {
      checkAndGetFPWaitTime(false);
      checkAndGetFPSyncTime(false);
    }
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"generateNewFlowpathForRedirectionCase method called. Where fpID = " + nsFlowpathInstanceID
                                                                                           + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
   
    // Unlike the normal path, this one keeps the current completeness flag and target depth across
    // the redirect.
    NDTransactionManager.getContext().setNonServiceMethodCount(0);
    NDTransactionManager.getContext().setServiceMethodCount(0);
    NDTransactionManager.getContext().resetSeqPfx();
    NDTransactionManager.getContext().resetSeqNum();
    NDTransactionManager.getContext().setFPHeaderDumped(false);
    handleNewFlowpathNonNSForRedirectionCase(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader);
    
    if (bciTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Processing for New flowpath completed. where flowpathInstanceID = " + NDTransactionManager.getContext().getTrxId()
                            + ", Total new flowpaths= " + totalNewFlowpathCount);
    }
    
  }  
  


  // Decides whether CPU time is to be measured at flowpath level
  public static boolean isCpuAtFlowpathLevel() {
    // Levels 1 and 3 measure at flowpath level and levels 2 and 3 at method level, so 3 turns both
    // on. Any other value turns both off.
    if (enableCpuTime != 1 && enableCpuTime != 3) {
      return false;
    }
    return true;
  }

  // Decides whether CPU time is to be measured at every method within flowpath
  public static boolean isCpuAtMethodLevel() {
    if (enableCpuTime != 2 && enableCpuTime != 3) {
      return false;
    }
    return true;
  }

  // Decides whether method break down is to be measured at flowpath level
  public static boolean isMethodBreakDownAtFlowpathLevel() {
    if (enableMethodBreakDownTime != 1 && enableMethodBreakDownTime != 3) {
      return false;
    }
    return true;
  }

  // Decides whether method break down is to be measured at every method within flowpath
  public static boolean isMethodBreakDownAtMethodLevel() {
    if (enableMethodBreakDownTime != 2 && enableMethodBreakDownTime != 3) {
      return false;
    }
    return true;
  }
    
  private static void handleNewFlowpathNonNS(String nsFlowpathInstanceID, String httpMethod, String requestLength, String BTHeader,String cavNVCookie){
    
    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"handleNewFlowpathNonNS method called.");
    }
    
    long prevFPStartTime = 0L;
    boolean flagSesInstr = false;
    boolean flagSesExpire = false;
    int totalFPCountInSession = 0;
    
    if(null == cavNVCookie){
      NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
    } else {
      try {
        // A comma means the cookie is not in the expected single-record format, so the session
        // falls back to the current transaction id instead of being parsed.
        if (cavNVCookie.contains(",")) {
          if (bciTraceLevel > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNs", "Invalid format for cavNVCookie - " + cavNVCookie);
          }
          NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
        } else {
          // The cookie is read as dash-separated fields: index 0 is the session id, 2 the previous
          // flowpath start time, 3 the instrumented flag ("1" means instrumented), 6 the flowpath
          // count in the session and 10 an optional trace field. A cookie with fewer than 7 fields
          // throws here and falls to the outer catch, which starts a fresh session id from the
          // current transaction id.
          String tmpStr[] = cavNVCookie.split("-");
          String ndSessionId = tmpStr[0].trim();
          // A blank session id also falls back to the transaction id, so the context never holds
          // an empty session id.
          NDTransactionManager.getContext().setNdSid("".equals(ndSessionId.trim()) ? NDTransactionManager.getContext().getTrxId() : ndSessionId);
          
          // Start time of the previous flowpath of this session
          prevFPStartTime = Long.parseLong(tmpStr[2].trim());
          flagSesInstr = "1".equals(tmpStr[3].trim());
          long idleTime = (System.currentTimeMillis() - Server.cavEpochDiffTime) - prevFPStartTime;
          totalFPCountInSession = Integer.parseInt(tmpStr[6].trim());
          // A timeout of 0 disables idle expiry. An expired session gets a new id, its count
          // restarts at 0 and the cookie is dropped, so the percentage logic below treats it as a
          // new session.
          if (idleTime > NDSys.ndSessionIdleTimeOutSecs && NDSys.ndSessionIdleTimeOutSecs != 0) {
            NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
            flagSesExpire = true;
            totalFPCountInSession = 0;
            cavNVCookie = null;
          }
          // A limit of 0 disables this check. Reaching the limit restarts the session the same way
          // idle expiry does, e.g. with a limit of 50 and a count of 50, the stored count goes
          // back to 1.
          if(totalFPCountInSession >= NDSys.getMaxFPCountInSession() && 0 != NDSys.getMaxFPCountInSession()){
            NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
            flagSesExpire = true;
            totalFPCountInSession = 0;
            cavNVCookie = null;
          }
          // The stored count includes the current flowpath, so a cookie count of 4 becomes 5.
          NDTransactionManager.getContext().setNDSessionFPCount(totalFPCountInSession+1);
          
          // Optional trace field of the cookie sets the instrumentation level
          try {
            // The trace field is optional, so only cookies with at least 11 fields have one. Its
            // part before the first ':' sets the instrumentation level. Its own catch keeps a bad
            // trace field from discarding the session already parsed.
            if (tmpStr.length > 10) {
              String traceField = tmpStr[10].trim();
              String[] traceNLog = traceField.split(":");
              NDTransactionManager.getContext().setTraceField(traceNLog[0]);
              NDSysEx.setInstrLevelFromNVHeader(traceNLog[0]);
      
            }
          } catch (Exception e) {
            if (getEnableBCIErrorlog() > 2) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNS", "Exception in checking Request Response flag in cavNVcooke", e);
            }
          }
        }
      } catch (Exception ex) {
        // Logging of corrupt cookies is capped at 100 entries so that a flood of bad cookies
        // cannot flood the log. The fallback to a new session id still happens every time.
        if (bciTraceLevel > 0 && coookiecorruptCount < 100) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNs",
                  "Exception in parsing cavNVCookie from request. Cooke :" + cavNVCookie, ex);
          coookiecorruptCount += 1;
        }
        NDTransactionManager.getContext().setNdSid(NDTransactionManager.getContext().getTrxId());
      }
    }
    
    
    // The flowpath id "f" (any case) marks a synthetic monitor request. Its first-tier id becomes
    // the current transaction id with the marker appended.
    if("f".equalsIgnoreCase(nsFlowpathInstanceID)){
      
      NDTransactionManager.getContext().setSyntheticMonitor(true);     
      String currFP=NDTransactionManager.getContext().getTrxId();
      NDTransactionManager.getContext().setFirstTierFPIDSys(currFP + nsFlowpathInstanceID);
      // A forced flowpath is made complete and its header written straight away. The early return
      // skips the percentage sampling below.
      if(checkFpIsForcedForComplete(nsFlowpathInstanceID)) {
        
        makeCompleteFlowpath(BCIPctOption.FORCEFUL);
        NDTransactionManager.getContext().resetSeqNum();
        setFlowPathInstanceId(currFP);
        NDTransactionManager.getContext().setFlowPathTimeStampInMS((System.currentTimeMillis() - Server.cavEpochDiffTime));
        NDFlowpathGenerator.setFPHeaderValues((currFP+":::"), httpMethod, requestLength, BTHeader);
        
        return;
      }
      // From here on a synthetic flowpath is sampled under its own transaction id, not under the
      // marker.
      nsFlowpathInstanceID=currFP;
      
    }
   
    // An exact 100 instruments everything, a value strictly between 0 and 100 samples by session,
    // and anything else, including 0 or negative values, excludes everything.
    if (100.0 == NDSys.bciInstrSessionPctVal) {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where bciInstrSessionPctVal= " + NDSys.bciInstrSessionPctVal);
      }
      // All flow paths should be instrumented
      handleIncludedFlowPaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.PERCENT100);
    } else if (0.0 < (NDSys.bciInstrSessionPctVal) && 100.0 > (NDSys.bciInstrSessionPctVal)) {	  
      // An instrumented session that has expired is sampled again as a new session. One that is
      // still live keeps being instrumented.
      if (flagSesInstr) {
        if (flagSesExpire) {
          if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is instrumented and expired " + NDSys.bciInstrSessionPctVal);
          }
          handleIncludeAndExcludeCase(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader);
        } else {
          // Instrument this flowpath too
          if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is instrumented " + NDSys.bciInstrSessionPctVal);
          }
          handleIncludedFlowPaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.NVREQ);
        }
      }else if (null == cavNVCookie) {
        // New or expired session: include or exclude it according to bciInstrSessionPctVal
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is instrumented and expired " + NDSys.bciInstrSessionPctVal);
        }
        handleIncludeAndExcludeCase(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader);
      }else {
        // Session is not instrumented, so this flowpath is excluded too
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where session is not instrumented" + NDSys.bciInstrSessionPctVal);
        }
        handleExcludedFlowpaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.EXCULED);
      }
    } else {
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"Handling pct case where bciInstrSessionPctVal= " + NDSys.bciInstrSessionPctVal);
      }
      // No flow paths should be instrumented
     handleExcludedFlowpaths(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,BCIPctOption.EXCULED);
    }
  }
  
  public static boolean isKthBitSet(int trcData, int k) {
    try {
      // k is 1-based: k = 1 tests the lowest bit, e.g. trcData 5 (binary 101) with k = 3 is true.
      // Java masks the shift count, so k = 0 or k > 32 does not throw.
      if (((trcData >> (k - 1)) & 1) == 1)
        return true;
    } catch (Exception e) {
      if (getEnableBCIErrorlog() > 2) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "isKthBitSet", "Exception in checking cavNVCooke bit", e);
      }
    }
 
    return false;
  }
  
}

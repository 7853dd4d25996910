package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class NDSys
{
  
  /**
   * ###################
   * # Static Property #
   * ###################
   */
  //Log non NetStorm flow path.
  public static int logNonNSFlowpath = 0;
  
  /**
   * Once a flowpath holds this many service methods, further entries are not dumped.
   */
  private static int bciMaxServiceMethodsPerFP = 100; // Max service methods which should be part of a flowpath
  /**
   * 300000 ms is 5 minutes.
   */
  private static int fpMaxAllowedAgeInMS = 300000;    // If FP age is more than 5 min, do not append new sequence in old FP blob, instead start new FP
 
  public static boolean isDumpOnlyMethodExitInFP = false;  //Flag to dump only those record which have MethodExit Record

  /**
   * This Enum will comprises constants which are used to decide 
   * various index of Flowpath Header present in request
   */
  public enum RequestHeaderFieldsEnum {
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0), HEADER_TRANSACTION_ID_INDEX(1), HEADER_SEQPREFIX_NUM_INDEX(2),
    HEADER_BACKENDNAME_INDEX(3), HEADER_STARTTIME_INDEX(4), HEADER_TRACEFIELD_INDEX(5), HEADER_TIERNAME_INDEX(6),
    HEADER_SERVERNAME_INDEX(7), HEADER_INSTANCENAME_INDEX(8), HEADER_TOTAL_FIELDS(9);

    public int value; 
    private RequestHeaderFieldsEnum(int value)
    {
      this.value = value;
    }
  };
  
  /**
   * Maximum size of the async global map
   */
  public static int maxAsyncMapSize = 10000;
  /**
   * This data member will hold the mapping of hashcode of req object and ndtagbeans
   */
  public static ConcurrentHashMap <Integer , ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap = new ConcurrentHashMap<Integer , ThreadCallOutHandler.ThreadCallOutData> (maxAsyncMapSize);
  

  /**
   * ###################
   * # Local Variables #
   * ###################
   */
  
  /**
   * Local copy of test run number, to know if test has been shutdown/rollover'd
   */
  public static long currentTestRun = 0;
  
  private static long totalNewFlowpathCount = 0;

  public static int bciTraceLevel = 0;
  private static int entryMethodMaxDepth = 0;

  public static void initOnServiceEntryMethodForIBMMQ(String nsFlowpathInstanceID, Object destination) throws Exception {
    if (!Server.InstrumentationBusy)
      return;
    
    // The header is an underscore-separated list indexed by RequestHeaderFieldsEnum; the trace
    // field sits at index 5, so at least 6 parts are needed before it is read.
    if (nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
      String[] ndFlowpath = nsFlowpathInstanceID.split("_");
      try {
        if (ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1) {
          //Set Instr Level
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
          NDSysEx.setInstrLevelFromNVHeader(traceField);
        }
      } catch (Exception ex) {
        if (getEnableBCIErrorlog() > 2)
          NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
      }
    }

    // Stays empty when there is no destination or its queue name cannot be parsed, and the empty
    // name is then stored as the inbound backend name.
    String Uri = "";
    try {
      if (null != destination) {
        String subId = NDSysEx.getQueueNameForJMS(destination.toString());
        Uri = NDBackendManager.generateJMSBTName("IBMMQ", "", subId);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property .", e);
    }

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID);
    }

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "  called The backend name set for the JMS IBM MQ is: " + Uri);
    }

    if (bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceEntryMethodForIBMMQ", "thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
          + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId());
    }
    
    //for the BT start value will be zero
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
      //Now, we need to log this flowpath, that means, need of initialization.
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");
      }
      
      // Under an Undertow service entry the context was already set up by that entry, so it must
      // not be wiped here.
      if (!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        if (NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceEntryMethodForActiveMQ | " + "Valid context found at Trxn start " + NDTransactionManager.getContext().toString());
        }
        
        // Thread state is cleared before the backend name is set and the flowpath generated, or
        // values left over from the previous flowpath would leak into the new one.
        NDTransactionManager.reset();
        resetAllThreadLocals();
        resetSpecialLocals();
      }
      NDTransactionManager.getContext().setInBoundBackendName(Uri);
      if (bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getInBoundBackendName());
      }

      checkFPGenMode(Uri, null);

      //If there is not flowpath active or allow non NetStorm
      generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
    } else {
      // With JMS context updating on, a consumer running inside an active flowpath takes over this
      // message's flowpath id and business transaction.
      if (NDSysEx.enableUpdateContextInJMS) {
         NDTransactionManager.getContext().setInBoundBackendName(Uri);
         updateFlowpathIdForJMSConsumer(nsFlowpathInstanceID);
         updateBusinessTransactionForJMSConsumer(Uri);
      }
      // Already flowpath active, lets keep logging this
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      //Case- In a FlowPath if the time difference of start time of that flowpath and current time is more than the max allowed age, terminate the old flowpath and start a new one.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge
            + "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());

        // Now lets shift flowpath as old flowpath time has been exceeded by 5 min.
        terminateFlowPath();
        resetSpecialLocals();
        NDTransactionManager.getContext().setTierBackendName(Uri);
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());
        }
        checkFPGenMode(Uri, null);

        // Log a new flowpath directly
        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      } else {
        if (bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
        }

        // The message is processed inside the active flowpath, so only the depth is raised, and no
        // new flowpath is counted.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if (bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + NDTransactionManager.getContext().getServiceMethodDepth());
        }
      }
    }
  }
  
  /**
   * Method to handle backend call at the end of a JMS Call
   * 
   */ 
  public static void handleBackendCallForJMSAtExit() {
    try {
      if(!validateCondition())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendCallForJMSAtExit called. Returning as conditions are failed.");
        
        return;
      }
 
      // Elapsed time since the flowpath start, cast to int; with a 300000 ms age limit this stays
      // far below the int range.
      int duration = (int)(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());

      String backendName =  NDTransactionManager.getContext().getInBoundBackendName();
      showStackTrace(backendName);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
      
      //clear all threadlocal for callouts
      clearAllCalloutThreadLocals();
    } catch (Exception e) {  
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleBackendCallForJMSAtExit", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }


/**
 * Dumps a method entry record for a JMS service method, with the page id taken from the page name
 * (or through dumpJMSCallEntry when URI logging is off)
 * 
 * @param mid
 * @param tid
 * @param startTime
 * @param pageNameObj
 * @return thread CPU time at method start, or -1 if no record was dumped
 */
public static long dumpJMSServiceCallEntryWithPageName(int mid, long tid, long startTime, Object pageNameObj)
  {
    //if testRun number is not same then FP might not be active as test run number has been changed even if cotnext is not reset.
    if((currentTestRun != NDTransactionManager.getContext().getTestRunNumber())) { 
      if(bciTraceLevel > 1 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning from Dumping JMS Method entry Record . LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + 
              ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + 
              ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return -1l;
    }
    
    if(!NDMethodManager.isMethodForFp(mid)) {
      if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+ mid +"is only added for monitoring. Hence this method will not come in flowpath ");
      return -1l;
    }    
      
    //If serviceMethodCount is more than max allowed, let's not dump rest of the method calls
    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);
    if(serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if(bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping JMS call entry with page Name Record. serviceMethodCount (" + serviceMethodCount + 
                               ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + 
                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + 
                               ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() +
                               ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth() +
                               ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }
      
      //Since we have not dumped this sequence, let's rollback sequence number by 1.
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1l;
    }
      
    String mName = NDHelper.mlookup.get(mid) ;
    // A record is dumped only while depth lies in 1..targetDepth, or when the method is a trace
    // point, which is dumped at any depth.
    if((NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()) || TracePointProcessor.isTracePointMethod(mName))
    {
    
      // Only the outermost service method, at depth 1, is stored as the flowpath's service method
      // id.
      if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) 
       {
        if(bciTraceLevel > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
        NDTransactionManager.getContext().setServiceMethodId(mid);
      }
      
       // With URI logging off, no page id is looked up and the plain JMS entry record is written
       // instead.
       if(getBCIURILogLevel() <= 0)
      {
         dumpJMSCallEntry(mid, tid, startTime);
        return getThreadCPUTimeOnMethodStart();
      }

    
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " For JMS Queues Dumping dumpJMSServiceCallEntryWithPageName. Where LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
    try {
        String pageName = pageNameObj.toString();

		if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= " +
           NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      // Stays -1 when the page lookup throws, so the entry is still dumped, just without a page
      // id.
      long pageID = -1;
      
      try {
        pageID = NDFlowpathGenerator.checkAndSetInPageCollection(pageName);
		if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "dumpJMSServiceCallEntryWithPageName", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= " +
           NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
	      
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue," Error in setting pagename for current page as pageName Object is null " + pageName);
      }
        // Dump the record
      if (isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1)
        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(), 0, mid, startTime, 0, pageID, -2l, -2l);
     else if(!isDumpOnlyMethodExitInFP){ 
       NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, pageID, -2l, -2l, tid);
   }
} catch (Exception e) {
 
	NDListener.logBCIError(Server.TestRunIDValue,"NDSys", " For JMS Queues dumpJMSServiceCallEntryWithPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }
    // The CPU time is returned even when dumping threw, because the entry has already been counted
    // against the service method limit.
    return getThreadCPUTimeOnMethodStart();
     } 
    else
    {  if (bciTraceLevel > 2 && Server.InstrumentationBusy)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
    
    return -1l;
    }   
  }
  
  /**
   * Handles a socket backend call
   * @param startTime 
   * @param startTimeInNano 
   * @param host 
   * @param port 
   */
  public static void handleSocketBackendCall(long startTime, long startTimeInNano, String host, int port) {
    try {
      //Lets increment sequential number ThreadLocal
      
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

      //Generate backend name
      String backendname = NDBackendManager.generateSocketBackendName(host, port);
      // 26 is passed as the backend type code for socket calls.
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname,  26);
    } catch (Exception e) {  
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpBackendCall", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }  
  
  
  /**
  * this method will invoke on Async annotated method start
  * @param reqHashCode , hash code of the current request
  * @param fqm, annotated method fqm  
  */
  public static void processAsyncStart(int reqHashCode, String fqm)
  {
    if (bciTraceLevel > 5)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processAsyncstart called  hash code is : " + reqHashCode);
    
    try
    {
      if(!Server.InstrumentationBusy ||  null == NDTransactionManager.getContext().getBTObj())  //Nothing to do without instrumentation or a business transaction
          return ;
   
      
      // The size is checked once without the lock and again inside it, so concurrent callers that
      // all saw a full map trim it only once.
      if(asynGlobalMap.size() >= maxAsyncMapSize)
      {
          synchronized (asynGlobalMap)
        {
          if(asynGlobalMap.size() >= maxAsyncMapSize)
          removeOldAsyncBeansFromMap();
        }
      }
  

      NDAsyncConfig.AsyncRule ruleBean = NDAsyncConfig.asyncConfigRules.get(fqm);  //Get rule bean associted to this fqm
      // A missing rule for this fqm makes ruleBean null; the resulting exception is caught below
      // and the async start is skipped.
      int fpDumpingMode = ruleBean.getDumpingMode(); // DumpingMode for this rule bean
        
      if (bciTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " HashCode of the Current request : " + reqHashCode + " for the fqm : " + fqm
              + " Mode is : " + fpDumpingMode + " FP id : " + NDSys.getTrxId());
        
      // update parent bean for this request
      updateParentBean(reqHashCode);  
    }
    catch(Exception e)
    {
      if (getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncStart", "Exception while Processing Async Call", e);
    }
  } 


  /**
   * Sets the maximum size of the async global map
   */
  public static void setmaxAsyncMapSize(String maxMapSize)
  {
    try
    {
      // A value that is not a number is logged and the old limit kept; the map's initial capacity
      // is not changed, only the trim threshold.
      int value = Integer.parseInt(maxMapSize);
      maxAsyncMapSize = value;
     
    }
    catch (Exception e)
    {
   
       if (getEnableBCIErrorlog() > 1)
         NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setmaxAsyncMapSize", "Error in setting size of Async Global map size ", e);
    }
  }
    
    
  /**
  * This function will invoke on dispatch method
  * @param httpServletRespObj, response of async call
  * @param fqm, annotated method fqm  
  * @param reqHash, hash code of the base request
  */
  public static void processAsyncDispatch(Object httpServletRespObj, String fqm, int reqHash)
  {
    try
    {
      if (!Server.InstrumentationBusy)
        return;

      // The transaction state is set before the dumping mode is checked, so it changes even for
      // rules that return early.
      NDTransactionManager.getContext().setTranxState(2);

      NDTransactionManager.getContext().setReqHashCode(reqHash); //Set req hash code identifier tag in context object
      NDAsyncConfig.AsyncRule ruleBean = (NDAsyncConfig.AsyncRule)NDAsyncConfig.asyncConfigRules.get(fqm);  //Get rule bean associted to this fqm
      int dumpingMode = ruleBean.getDumpingMode();  // DumpingMode for this rule bean
      ruleBean.getRuleType();
      
      int statusCode = 0;
		
      // Only dumping mode 2 keeps the base request bean alive past dispatch; other modes leave the
      // map untouched.
      if (dumpingMode != 2)//Only dumping mode 2 is processed here
      {
        return;
      } 

      //Get status code from the response
      try
      {
        // The response is reached through reflection so no servlet API type is needed at compile
        // time; if getStatus is absent or fails, statusCode stays 0.
        Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
        statusCode = (Integer)getStatus.invoke(httpServletRespObj);
      } 
      catch (Exception e)
      {
        if (getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncDispatch", "Exception Occured while getting Status Code ", e);
         
      } 
  
      ThreadCallOutHandler.ThreadCallOutData baseReqBean = (ThreadCallOutHandler.ThreadCallOutData)asynGlobalMap.get(Integer.valueOf(reqHash));  //Get base request bean
      if (null != baseReqBean)
      {
        if (bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to dump 4 records and monitoring records for base request object... ");

          baseReqBean.setParentStatusCode(statusCode);  //Set status code against this hashcode
        
          // The bean is moved from the request hash key to the response hash key because only the
          // response object is reachable in the async listener; removing the old key keeps one
          // entry per bean.
          asynGlobalMap.remove(Integer.valueOf(reqHash));
        asynGlobalMap.put(Integer.valueOf(httpServletRespObj.hashCode()), baseReqBean); //Map it with httpServletobject hashcode also as this object is  accessible in async listener class
      } 
      else
      {
        if (getBCITrace() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Base Request Object Not available so returning without dumping....");
      }
    }
    
     catch (Exception e)
    {
      if (getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "processAsyncDispatch", "exception occured while dumping base request object", e);
    }
  } 

}

package com.dorrerio.ndutils;
import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDSys {
  public enum RequestHeaderFieldsEnum {
    HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),
    HEADER_TRANSACTION_ID_INDEX(1),
    HEADER_SEQPREFIX_NUM_INDEX(2),
    HEADER_BACKENDNAME_INDEX(3),
    HEADER_STARTTIME_INDEX(4),
    HEADER_TRACEFIELD_INDEX(5),
    HEADER_TIERNAME_INDEX(6),        // tier name
    HEADER_SERVERNAME_INDEX(7),      // server name
    HEADER_INSTANCENAME_INDEX(8),    // instance name
    HEADER_TOTAL_FIELDS(9);

    public int value;

    // Private constructor
    RequestHeaderFieldsEnum(int value) {
      this.value = value;
    }
  }

  public static int logNonNSFlowpath = 0;

  private static int fpMaxAllowedAgeInMS = 300000;
  public static ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap =
      new ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData>(maxAsyncMapSize);

  private static long totalNewFlowpathCount = 0;
  public static int bciTraceLevel;
  private static int entryMethodMaxDepth;
  
  /**
   * Kafka consumer entry point. Depth 0 starts a new flowpath from the incoming header; a deeper
   * call only increments depth, unless the current flowpath is older than fpMaxAllowedAgeInMS.
   * Every exception is swallowed here and logged only above trace level 3.
   */
  public static void initOnServiceMethodEntryForKafka(String nsFlowpathInstanceID, String remoteAddress, String topicName) throws Exception {
    try {
      if(bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntryForKafka , values found  ndFlowpathInstance " + nsFlowpathInstanceID + " , remoteAddress  " + remoteAddress + ", topicName is " + topicName);
      }

      if(!Server.InstrumentationBusy) {
        return;
      }

      // An empty header is treated like no header so generateNewFlowpath gets null. A null
      // nsFlowpathInstanceID throws here; the outer catch swallows it and no flowpath is started.
      if (nsFlowpathInstanceID.equals("")) {
        nsFlowpathInstanceID = null;
      }
      
      String Uri = "";
      try {   
        if(nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
          String[] ndFlowpath = nsFlowpathInstanceID.split("_");
          try {
            // The trace field is at index 5, so the header needs at least 6 "_"-separated parts.
            // For example "a_b_c_d_e_T" has 6 parts and gives "T".
            if(ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value+1) {
              String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
              NDSysEx.setInstrLevelFromNVHeader(traceField);
            }
          } catch(Exception ex) {
            if (getEnableBCIErrorlog() > 2) NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
          }
        }
        // Uri stays "" if building the backend name fails. The code below still runs with the
        // empty name.
        Uri = NDBackendManager.generateJMSBTName("KAFKA",remoteAddress, topicName);
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka", "Backend name has not been set as nsFlowpathInstanceID is null being set in message property .", e);
      }

      if(bciTraceLevel > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka", "The property set in the message being set to the Queue = " + nsFlowpathInstanceID); 
      }
      if(bciTraceLevel > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka", "  called The backend name set for the JMS IBM MQ is: " + Uri);
      }

      if(bciTraceLevel > 2) {
       NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "initOnServiceMethodEntryForKafka","thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= "+ logNonNSFlowpath + " entryMethodMaxDepth= "+ entryMethodMaxDepth + " threadID= "+ Thread.currentThread().getId());
      }

      // Depth 0 means no flowpath is open on this thread, so this call starts one.
      if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
        if(bciTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");
        }
        // With Undertow service entry enabled, the context is kept rather than reset. That service
        // entry path has presumably already set it up for this request.
        if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
          //If depth 0 enters means previous context might have been dirty, hence validity should be false in isValidContext method. If valid context found means
          //no termination was done, so do termination now as minimum things.
          if(NDTransactionManager.getContext().isValidContext()) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntryForKafka | Valid context found at Trxn start " + NDTransactionManager.getContext().toString() );
          }
          // The context and thread locals must be cleared before checkFPGenMode and
          // generateNewFlowpath. Otherwise state left by a request that never terminated would
          // leak into this one.
          NDTransactionManager.reset();
          resetAllThreadLocals();//Clear old thread local
          resetSpecialLocals();
        }

        NDTransactionManager.getContext().setInBoundBackendName(Uri);
        if(bciTraceLevel > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getInBoundBackendName());
        }
        checkFPGenMode(Uri, null);
        generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
      }
      // Recursive calls
      else {
        // For a nested consumer call, the existing flowpath is updated with this message's backend
        // and id, but only when enableUpdateContextInJMS is set.
        if(NDSysEx.enableUpdateContextInJMS) {
          NDTransactionManager.getContext().setInBoundBackendName(Uri);
          updateFlowpathIdForJMSConsumer(nsFlowpathInstanceID);
          updateBusinessTransactionForJMSConsumer(Uri);
        }  
        // Check flowpath age
        long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        // A zero timestamp means none was recorded, so the age check is skipped and the call is
        // treated as nested.
        if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " +  NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge +  "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + "ms).been exceeded. So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());
  
          // A stale flowpath is closed before the new one is generated, so the two never share the
          // thread context.
          terminateFlowPath();
          resetSpecialLocals();
          NDTransactionManager.getContext().setTierBackendName(Uri);
          if(bciTraceLevel > 2){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Backend name set for the IBM MQ calls at consumer end after adding prefix" + NDTransactionManager.getContext().getTierBackendName());
          }
          checkFPGenMode(Uri, null);
          generateNewFlowpath(nsFlowpathInstanceID, null, null, null, null);
        } else {
          if(bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());
          }
          // Nested entry. Only the depth is raised, and the matching exit is expected to lower it.
          NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
          if(bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
          }
        }
      }
    }  catch (Exception e) {
      if(bciTraceLevel > 3 &&  Server.InstrumentationBusy) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calling method initOnServiceMethodEntryForKafka", e);
      }
    }
  }

  /**
   * HTTP service entry. At depth 0 it either hands off to redirection handling or starts a new
   * flowpath. At a deeper level it increments depth, unless the flowpath has gone stale. Unlike
   * the Kafka variant, exceptions here propagate to the caller.
   */
  public static void initOnServiceMethodEntry(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader, Object[] cookies, Object reqObj, int hashCode,Object resObj) throws Exception {
    if(bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntry called. nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= "+ logNonNSFlowpath + " entryMethodMaxDepth= "+ entryMethodMaxDepth + " query parameters : "+ parameters + " url "+uri + ", threadID : "+ Thread.currentThread().getId() + " timeStamp: " + NDTransactionManager.getContext().getFlowPathTimeStampInMS());
    }
    
    if(!Server.InstrumentationBusy ) {
      return;
    }
    
    if(nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {
      String[] ndFlowpath = nsFlowpathInstanceID.split("_");
      try {
        if(ndFlowpath.length >= RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value+1) {
          String traceField = ndFlowpath[RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
          NDSysEx.setInstrLevelFromNVHeader(traceField);
        }
      } catch(Exception ex) {
        if (getEnableBCIErrorlog() > 2) NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
       }
    }
    String requestLength = "0"; 
    
    //This is for replacing special characters to urlencoded
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
    // If current depth is zero then new flowpath you need to start from this point
    if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
      String headerValue = null;
      // A value in the response-side header means this request continues an existing flowpath,
      // such as a forward or redirect. Its id is the part before the first ":".
      headerValue = getHeaderFromResObj(resObj);
     
      if(bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      }

      setDispatcherType(reqObj,hashCode);
      if(headerValue != null && !headerValue.trim().isEmpty()) {
        // An id without "_" is not a full header, so it is dropped before the redirection path.
        if(nsFlowpathInstanceID != null && !nsFlowpathInstanceID.contains("_") ) {
          nsFlowpathInstanceID = null;
        }
       // Type 5 flowpaths skip the redirection shortcut. They are linked to their parent through
       // asynGlobalMap further down.
       if(NDTransactionManager.getContext().getFlowpathType() != 5) {
         NDTransactionManager.getContext().setTrxId(headerValue.split(":")[0]);
         NDTransactionManager.getContext().setPrevFPID(headerValue.split(":")[0]);
         initOnRedirectionMethodEntry(nsFlowpathInstanceID, httpMethod, parameters, uri, correlationIdHeader,BTHeader);
         return;
      }
      }
      if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()) {
        // If depth 0 enters means previous context might have been dirty, hence validity should be false in isValidContext method. If valid context found means
        // no termination was done, so do termination now as minimum things.
        if(NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntry | Valid context found at Trxn start "+ NDTransactionManager.getContext().toString());
        }
        NDTransactionManager.reset();
        resetAllThreadLocals(); // Clear old thread local
        resetSpecialLocals();
      }
      
      // Must run only at transaction start and before generateNewFlowpath, which relies on the
      // filter result it sets.
      checkFPGenMode(uri, parameters); // Check Filter to see if flowpath should be generated or not. Should be called only at Trx start.   
      String ndHeaderlogLevel = checkForndHeader(reqObj);  // to set every trx for diff level of logging
      String CavNVCookie= null;
      if(NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()) {
          CavNVCookie = fetchCavNvCookieValue(cookies);
      }
      String btLogLevel = null;
      if(NDTransactionManager.getContext().getBTObj() != null)
        btLogLevel = NDTransactionManager.getContext().getBTObj().getThresholds().getLogLevel();
      
      // The log level is chosen from the ndHeader value, the CavNV cookie and the BT threshold.
      // The BT level is read from the context before it is reset by the new flowpath.
      setPerReqLogLevel(ndHeaderlogLevel, CavNVCookie,btLogLevel);  // Setting log level  as per BT/cookie/hedaer
     
      NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength,BTHeader,CavNVCookie);
      // setDispatcherType is called again after generateNewFlowpath, presumably because that call
      // rebuilds context state the first call had set.
      setDispatcherType(reqObj,hashCode);
      // An async (type 5) flowpath is re-attached to its parent when an entry keyed by the
      // response object's hashCode exists. It takes over the parent's id and start time, and is
      // marked as type 1 with its header already dumped. resObj must not be null here.
      if(NDTransactionManager.getContext().getFlowpathType() == 5) {
       ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = asynGlobalMap.get(resObj.hashCode());
       if(null != baseReqBeanObj){
         NDTransactionManager.getContext().setTrxId(baseReqBeanObj.getParentFlowpath().split(":")[0]);
         NDTransactionManager.getContext().setFlowPathTimeStampInMS(baseReqBeanObj.getParentFPStartTime());
         NDTransactionManager.getContext().setFPHeaderDumped(true);
         NDTransactionManager.getContext().setFlowpathType(1);
       } 
    }
      
      setReqResBodyFlag(reqObj);
      if(NDNVTagInjectProcessor.isEnableNVInjectViaJavaAgent()) {
        boolean isEnableInjectNVTag = NDNVTagInjectProcessor.checkRuleForinjectngNVTag(reqObj); 
        NDTransactionManager.getContext().setNvTagInjectingEnable(isEnableInjectNVTag);
        if(getBCITrace() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "rule match for injecting NV Tag" + isEnableInjectNVTag);
        }    
      }

      // The id is written only after any async re-parenting above, so the header carries the final
      // transaction id.
      setHeaderValueforFP(resObj , NDTransactionManager.getContext().getTrxId());
      tagResolverFromQueryParamResolver(parameters);
    }
    //  Recursive calls
    else {
      // Check if flowpath age has exceeded max flowpath age
      long fpCurrentAge = (System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      // Same staleness rule as the Kafka entry. An over-age flowpath is terminated and a fresh one
      // is started from this request.
      if(NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Warning: New flow path started with service method depth not 0. Depth = " +  NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" +  fpMaxAllowedAgeInMS + " ms). So terminating old flowpath with FlowPathInstance = " +  NDTransactionManager.getContext().getTrxId() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
        
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(uri, parameters);
        NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
        // A null cookie is passed on restart, so the per-request cookie log level is not reapplied
        // here.
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength,BTHeader, null);
        setDispatcherType(reqObj,hashCode);
      } else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", HeaderRecieved ="+ nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath() + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " +  NDTransactionManager.getContext().getTrxId());
        }
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", Total new flowpaths= " + totalNewFlowpathCount +  ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
        }
      }
    }
  }
  
  /**
   * Reads the flowpath header through reflection, because the request type is not known at compile
   * time. Catalina's ApplicationHttpRequest is recognised by its toString() prefix, and its
   * superclass's getHeader is used. Other types try their own class first, then the direct
   * superclass. Any failure, or a null resObj, returns null.
   */
  public static String getHeaderFromResObj(Object resObj) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Method getHeader = null;
    String headerValue = null;
    try {
      if(resObj != null) {
        if(resObj.toString().startsWith("org.apache.catalina.core.ApplicationHttpRequest")){
          getHeader = resObj.getClass().getSuperclass().getDeclaredMethod("getHeader", String.class);
        } else {
          try {
            getHeader = resObj.getClass().getDeclaredMethod("getHeader", String.class);
          } catch(NoSuchMethodException e) {
            getHeader = resObj.getClass().getSuperclass().getDeclaredMethod("getHeader", String.class);
          }
        }     
        // setAccessible is needed because getDeclaredMethod can return a method that is not
        // public.
        getHeader.setAccessible(true);
        headerValue = (String) getHeader.invoke(resObj, NDHelper.cavRequestNetFPHeader);
      }
    } catch (Exception e){
      if (getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSys | getHeaderFromResObj | exception occured " + e);
    }
    return headerValue;
  }

  /**
   * Maps URL query parameters to transaction tags in the url-query-param namespace. queryParams
   * must not be null. Pairs without "=" are ignored, and when a key repeats, the last value wins.
   * For example, "a=1&b&a=2" gives {a=2}.
   */
  private static void resolveTrxTagsFromQueryParam(String queryParams, ArrayList<NDTag> listOfTags) {
    Map<String, String> query_pairs_Map = new LinkedHashMap<String, String>();
    String[] pairs = queryParams.split("&");
    for (String pair : pairs) {
      int idx = pair.indexOf("=");
      try{
        if(idx != -1) // if = sign found 
          query_pairs_Map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
      } catch(Exception e){
         if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "resolveTrxTagsFromQueryParam| getting Exception in parsing query params : " + queryParams);
      }
    }
    try {
        for(int i = 0 ; i < listOfTags.size() ; i++) {
          NDTag ndTag = listOfTags.get(i);
          // The namespace is stored as a string. A non-numeric one throws and ends the whole tag
          // loop through the outer catch, so later tags are not resolved.
          int nameSpace = Integer.parseInt(ndTag.getNamespace());
          if(nameSpace == NDTag.TagNameSpace.namespace_http_url_query_param.value) {
            String fieldName = ndTag.getValue(); //getting fileds value for cavmsg_xx means queryParamName
            // The tag's value holds the query parameter name to look up, not the resolved value.
            if(query_pairs_Map.containsKey(fieldName)) {
              ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
              resolvedTag.setKey(ndTag.getKey()); //cavmsg_xx
              resolvedTag.setValue(query_pairs_Map.get(fieldName));
              NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
          }
        }
         if(getBCITrace() > 1) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | resolveTrxTagsFromQueryParam  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags() + " : listOfTags of btPatternRule = " + listOfTags + " : globalTagList : " + NDTransactionTagsManager.globalTag);
          }
    } catch(Exception e) {
      if (getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "resolveTrxTagsFromQueryParam| getting Exception in resolving transaction tags from query parameters : "  + e); 
    }
  }

}

package com.dorrerio.ndutils;
import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NDSys {
    public static int logNonNSFlowpath = 0;
    /**
     * Maximum age, in ms, of a flowpath that a nested service entry may reuse (300000 ms = 5 min).
     */
    private static int fpMaxAllowedAgeInMS = 300000;
    /**
     * Positions of fields in the underscore-separated flowpath header. HEADER_TOTAL_FIELDS holds
     * the field count.
     */
    public enum RequestHeaderFieldsEnum {
        HEADER_FIRSTTIER_TRANSACTION_ID_INDEX(0),
        HEADER_TRANSACTION_ID_INDEX(1),
        HEADER_SEQPREFIX_NUM_INDEX(2),
        HEADER_BACKENDNAME_INDEX(3),
        HEADER_STARTTIME_INDEX(4),
        HEADER_TRACEFIELD_INDEX(5),
        HEADER_TIERNAME_INDEX(6),
        HEADER_SERVERNAME_INDEX(7),
        HEADER_INSTANCENAME_INDEX(8),
        HEADER_TOTAL_FIELDS(9);
        public int value;

        RequestHeaderFieldsEnum(int value) {
            this.value = value;
        }
    }
private static long totalNewFlowpathCount;
//for debugging purpose
public static int bciTraceLevel;
private static int entryMethodMaxDepth;
public static List<NDLoggerInfo> logInfoList;


/**
 * Adds a resolved tag for each tag in the request-header namespace whose value names this header,
 * compared case-insensitively. A single header value wins over the collection. With neither
 * present, the tag is still added with no value.
 */
public static void resolveTxTagsFromRequestHeader(String headerName, String headerValue, Collection<String> headerValues, ArrayList<NDTag> listOfTags) {
    try{
        for(int i=0 ; i<listOfTags.size() ; i++){
            NDTag ndTag = listOfTags.get(i);
            String fieldName = ndTag.getValue();
            // A non-numeric namespace throws here, and the exception aborts the remaining tags
            // through the catch.
            int nameSpace = Integer.parseInt(ndTag.getNamespace());
            if(nameSpace == NDTag.TagNameSpace.namespace_http_request_headers.value && fieldName.equalsIgnoreCase(headerName)){
                ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
                resolvedTag.setKey(ndTag.getKey());
                if(headerValue != null){
                    resolvedTag.setValue(headerValue);
                }
                else if(headerValues != null && headerValues.size() > 0){
                    resolvedTag.setValue(headerValues.toString());
                }
                NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
        }
       if(getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | resolveTxTagsFromRequestHeader  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags()+" : listOfTags = " + listOfTags+" : globalTagList : "+NDTransactionTagsManager.globalTag);

   }
 catch(Exception e){
     if(getEnableBCIErrorlog() > 1)
     NDListener.logBCIError(Server.TestRunIDValue, "resolveTxTagsFromRequestHeader| getting Exception in resolving transaction tags from request headers : " + e);
 }
}

/**
 * Same as the request-header variant, except that the header name match is case-sensitive.
 */
public static void resolveTxTagsFromResponseHeader(String headerName, String headerValue, Collection<String> headerValues, ArrayList<NDTag> listOfTags) {
    try{
        for(int i=0 ; i<listOfTags.size() ; i++){
            NDTag ndTag = listOfTags.get(i);
            String fieldName = ndTag.getValue();
            int nameSpace = Integer.parseInt(ndTag.getNamespace());
            if(nameSpace == NDTag.TagNameSpace.namespace_http_response_headers.value && fieldName.equals(headerName)){
                ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
                resolvedTag.setKey(ndTag.getKey());
                if(headerValue != null){
                    resolvedTag.setValue(headerValue);
                }
                else if(headerValues != null && headerValues.size() > 0){
                    resolvedTag.setValue(headerValues.toString());
                }
                NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
        }
       if(getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | resolveTxTagsFromResponseHeader  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags() +" : listOfTags = " + listOfTags+" : globalTagList : "+NDTransactionTagsManager.globalTag);

 }
 catch(Exception e){
     if(getEnableBCIErrorlog() > 1)
     NDListener.logBCIError(Server.TestRunIDValue, "resolveTxTagsFromResponseHeader| getting Exception in resolving transaction tags from response headers : " + e);
 }
}

 /**
  * Inline tags carry their own value, so they are resolved without any request data.
  */
 public static void resolveInlineTags(ArrayList<NDTag> listOfTags) {
    try{
        for(int i=0 ; i<listOfTags.size() ; i++){
            NDTag ndTag = listOfTags.get(i);
            int nameSpace = Integer.parseInt(ndTag.getNamespace());
            if(nameSpace == NDTag.TagNameSpace.namespace_inline.value){
                ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
                resolvedTag.setKey(ndTag.getKey());
                resolvedTag.setValue(ndTag.getValue());
                NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
            }
        }
       if(getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSys | resolveInlineTags  : resolvedTags = " + NDTransactionManager.getContext().getResolvedTrxTags()+" : listOfTags of btPatternRule = " + listOfTags+" : globalTagList : "+NDTransactionTagsManager.globalTag);

    }
    catch(Exception e){
         if(getEnableBCIErrorlog() > 1)
         NDListener.logBCIError(Server.TestRunIDValue, "resolveInlineTags| getting Exception in getting tags inline: " + e);
     }
 }

private static String checkForndHeader(Object reqObj) {
    try {
        Method getHeader = null;
        String headerValue = null;
        // For a Tomcat request wrapper, getHeader is looked up on the superclass.
        // getDeclaredMethod only sees methods declared on the exact class.
        if (reqObj.toString().startsWith("org.apache.catalina.core.ApplicationHttpRequest")) {
            getHeader = reqObj.getClass().getSuperclass().getDeclaredMethod("getHeader", String.class);
        } else {
            getHeader = reqObj.getClass().getDeclaredMethod("getHeader", String.class);
        }

        getHeader.setAccessible(true);

        headerValue = (String) getHeader.invoke(reqObj, "ndHeader");
       
        // OTel headers are parsed even when ndHeader is absent, so this runs before the null
        // return.
        if(NDOtelStandardSetting.isOTELStandardEnabled){
			NDOtelStandardSetting.parseOtlHeaders(reqObj, getHeader, "other");
        }

        if (headerValue == null) {
            return null;
        }
        // ndHeader has the form "trace[:logLevel]". The first part sets the instrumentation level
        // and trace field, and the second part, when present, is returned as the per-request log
        // level digit.
        String[] value = headerValue.split(":");
        NDSysEx.setInstrLevelFromNVHeader(value[0]);
        NDTransactionManager.getContext().setTraceField(value[0]);
        if (value.length > 1) {
            return value[1];
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in ndHeader : " + e);
        }
    }
    return null;
}

private static void setPerReqLogLevel(String ndHeaderlogLevel, String cavNVCookie, String btLogLevel) {
    try {
        String logLevel = logLevelForRequest(ndHeaderlogLevel, cavNVCookie, btLogLevel);
        if (NDSys.bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setPerReqLogLevel called. logLevel= " + logLevel);
        }
        setLogLevel(logLevel);
    } catch (Exception e) {
    }
}

/**
 * Precedence: the ndHeader level, then the level carried in the cav NV cookie, then the
 * BT-configured level. The result is null when none applies or the BT level is "none".
 */
private static String logLevelForRequest(String ndHeaderlogLevel, String cavNVCookie, String BTlogLevel) {
    try {
        if (ndHeaderlogLevel != null) {
            return logLevel(ndHeaderlogLevel);
        } else {
            if (cavNVCookie != null) {
                // The cookie is dash-separated, and field 10 holds "x:level". For example,
                // "...-...-3:2" yields level "2", which maps to DEBUG.
                String[] tmpStr = cavNVCookie.split("-");

                if (tmpStr.length > 10) {
                    String traceField = tmpStr[10].trim();
                    String[] value = traceField.split(":");

                    if (value.length > 1) {
                        NDTransactionManager.getContext().setTransactionLogLevel(value[1]);
                        return logLevel(value[1]);
                    }
                }
            }
            //no need to check BT config if trace is enabled.
            if (null == BTlogLevel || BTlogLevel.equalsIgnoreCase("none")) {
                return null;
            } else {
                return BTlogLevel;
            }
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "logLevelForRequest| getting Exception in logLevelForRequest : " + e);
        }
    }
    return null;
}

/**
 * Maps the numeric level "0".."5" to a log level name. Any other value, including one outside that
 * range, returns null, which leaves the log level unchanged.
 */
private static String logLevel(String ndHeaderlogLevel) {
    try {
        switch (ndHeaderlogLevel) {
            case "0":
                return "none";
            case "1":
                return "TRACE";
            case "2":
                return "DEBUG";
            case "3":
                return "INFO";
            case "4":
                return "WARN";
            case "5":
                return "ERROR";
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "logLevel| getting Exception in finding log level : " + e);
        }
    }
    return null;
}

/**
 * Each registered class is called reflectively as a static map, remove then put, on key
 * X_Cav_Log_Level. Null, "none" or an empty list returns early, so an existing level is kept.
 */
public static void setLogLevel(String logLevel) {
    try {
        if (logInfoList.size() == 0 || logLevel == null || logLevel.equalsIgnoreCase("none")) {
            return;
        }
        for (int i = 0; i < logInfoList.size(); i++) {
            Class clazz = logInfoList.get(i).getClazz();
            if (clazz == null) {
                // The class is loaded without initialisation, through the recorded loader, when
                // only its name is stored.
                clazz = Class.forName(logInfoList.get(i).getClname(), false, logInfoList.get(i).getLoader());
            }
            Method method = clazz.getDeclaredMethod("remove", String.class);
            method.setAccessible(true);
            method.invoke(clazz, "X_Cav_Log_Level");

            // Always true after the early return above, so every class receives the new level.
            if (!logLevel.equalsIgnoreCase("none")) {
                Method putmethod = clazz.getDeclaredMethod("put", String.class, String.class);
                putmethod.setAccessible(true);
                putmethod.invoke(clazz, "X_Cav_Log_Level", logLevel);
            }
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "setLogLevel| getting Exception in setting log level : " + e);
        }
    }
}

/**
 * The content type is captured only when body capture is enabled.
 */
private static void setReqResBodyFlag(Object reqObj) {
    try {
        if (!ReqResBodyProcessor.IscaptureBodyDisable()) {
            Method method = reqObj.getClass().getMethod("getContentType");

            method.setAccessible(true);

            String contentType = (String) method.invoke(reqObj);
            NDTransactionManager.getContext().setRequestContentType(contentType);
        }
    } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception in method setReqResBodyFlag", e);
        }
    }
}

/**
 * Only a thread without a BT object starts a flowpath and dumps the request. Otherwise the call is
 * nested, so only the service method depth is raised.
 */
public static void initOnServiceMethodEntryForUnderTow(String ndFlowpathInstance, String uri, String parameters,String httpMethod,Object httpExchange,long startTime){
    try{
        if(NDSys.bciTraceLevel > 2){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForUnderTow , values found "+" ndFlowpathInstance "+ndFlowpathInstance+" , uri "+uri+",  httpMethod "+httpMethod);
        }

        NDTransactionManager.getContext().setUnderTowServiceEntryEnable(true);
        if(NDOtelStandardSetting.isOTELStandardEnabled){
                Method getRequestHeaders = httpExchange.getClass().getMethod("getRequestHeaders");
                Object headerMapReq = getRequestHeaders.invoke(httpExchange);
                Method get = headerMapReq.getClass().getMethod("get", String.class);
        NDOtelStandardSetting.parseOtlHeaders(headerMapReq, get, "undertow");
        }
        if(null == NDTransactionManager.getContext().getBTObj()){
            if(NDSys.bciTraceLevel > 3){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForUnderTow , Going to create new flowpath for Undertow");
            }
            initOnServiceMethodEntryForPlay(ndFlowpathInstance, httpMethod, parameters, uri, null, null);
            NDHttpCapture.dumpHttpRequest(startTime, uri, parameters,httpExchange);
        }else{
            if(NDSys.bciTraceLevel > 3){
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForUnderTow , Not going  to create new flowpath for Undertow");
            }
            NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
        }
        // The flag is set again after flowpath creation, since the Play entry path may reset the
        // context and drop the earlier value.
        NDTransactionManager.getContext().setUnderTowServiceEntryEnable(true);
        if(NDNVTagInjectProcessor.isEnableNVInjectViaJavaAgent()){
                   boolean isEnableInjectNVTag = NDNVTagInjectProcessor.checkRuleForinjectngNVTagJBoss(httpExchange);
                   NDTransactionManager.getContext().setNvTagInjectingEnable(isEnableInjectNVTag);
                   if(NDSys.getBCITrace() > 1)
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "","rule match for injecting NV Tag"+isEnableInjectNVTag);
            }
    }catch(Exception e){
        if(NDSys.getEnableBCIErrorlog() > 0){
            NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while calling method initOnServiceMethodEntryForUnderTow",e);
        }
    }
}



/**
 * Netty has no parameters, cookies or request object, so it delegates with nulls.
 */
public static void initOnServiceMethodEntryForNetty(String ndFlowpathInstance, String uri, String httpMethod){

    try{
        if(NDSys.bciTraceLevel > 2){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForNetty , values found "+" ndFlowpathInstance "+ndFlowpathInstance+" , uri "+uri+",  httpMethod "+httpMethod);
        }
        initOnServiceMethodEntryForPlay(ndFlowpathInstance,httpMethod,null,uri,null,null);
    }catch(Exception e){
        // Errors are logged only when tracing is above 3 and instrumentation is active.
        if(NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy){
            NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while calling method initOnServiceMethodEntryForNetty",e);
        }
    }
}

 public static void initOnServiceMethodEntryForSpringWebflux(String nsFlowpathInstanceID,String httpMethod,String parameters,String uri,String correlationIdHeader,String BTHeader, Object[] cookies,Object reqObj) throws Exception {
	try{
        if (NDSys.bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","initOnServiceMethodEntryForSpringWebflux called. nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth()
                   + ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                   + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() + ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth
                   + " query parameters : " + parameters + " url " + uri + ", threadID : " +  Thread.currentThread().getId() + " timeStamp: " + NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        }

        // Nothing is recorded until instrumentation is active.
        if (!Server.InstrumentationBusy) {
            return;
        }
        String[] ndFlowpath;
        
        // The flowpath header is an underscore-separated list whose positions follow
        // RequestHeaderFieldsEnum. The trace field is read only when the header reaches index 5,
        // that is, at least 6 parts.
        if (nsFlowpathInstanceID != null && nsFlowpathInstanceID.contains("_")) {

            ndFlowpath = nsFlowpathInstanceID.split("_");
            try {
                if (ndFlowpath.length >= NDSys.RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value + 1) {
                    String traceField = ndFlowpath[NDSys.RequestHeaderFieldsEnum.HEADER_TRACEFIELD_INDEX.value];
                    NDSysEx.setInstrLevelFromNVHeader(traceField);
                }
            } catch (Exception ex) {
                if (NDSys.getEnableBCIErrorlog() > 2) {
                    NDListener.logBCIError(Server.TestRunIDValue, "initOnServiceMethodEntry| getting Exception in header : " + nsFlowpathInstanceID);
                }
            }
        }
        
        String CavNVCookie = null;
        String contentLength = "0";
        String requestLength = contentLength;
        
        correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
        // Depth 0 means no service method is active on this thread, so this call starts a new
        // flowpath. Any greater depth means a nested or re-entered call.
        if (0 == NDTransactionManager.getContext().getServiceMethodDepth()) {
            if (NDSys.bciTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
            }

            // When Undertow entry has already marked this context, the reset is skipped so the
            // state set by the Undertow hook survives. Otherwise any leftover context from an
            // earlier request on this thread is cleared first.
            if(!NDTransactionManager.getContext().isUnderTowServiceEntryEnable()){ 
            	if (NDTransactionManager.getContext().isValidContext() && getBCITrace() > 1) {
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | initOnServiceMethodEntryForSpringWebflux | Valid context found at Trxn start " + NDTransactionManager.getContext().toString());
                  }
                  NDTransactionManager.reset();
                  resetAllThreadLocals();
                  resetSpecialLocals();
              }
           checkFPGenMode(uri, parameters);
           
           // the cav NV cookie is only read when the flowpath header is to be sent back in the response
           if (NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()) {
                  CavNVCookie = fetchCavNvCookieValue(cookies);
           }
           NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
          
           generateNewFlowpath(nsFlowpathInstanceID,httpMethod,requestLength,BTHeader,CavNVCookie);
           tagResolverFromQueryParamResolver(parameters);
           
      } 
	else {
               // Age of the current flowpath in ms, with the epoch offset removed. For example,
               // now=1000500, offset=500 and stored start=700000 give 300000 ms, which is still
               // exactly at the limit and so is reused.
               long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

               // A stored timestamp of 0 means no start time was ever recorded, so the flowpath is
               // always reused rather than treated as stale. Only a flowpath older than
               // fpMaxAllowedAgeInMS (300000 ms = 5 min) is terminated and replaced.
               if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() == 0 || fpCurrentAge <= fpMaxAllowedAgeInMS) {
                  if (NDSys.bciTraceLevel > 2) {
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "","Processing Old flowpath, Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() + ", HeaderRecieved ="
                                 + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth="
                                 + NDTransactionManager.getContext().getTargetDepth() + ", NDTransactionManager.getContext().tlLogCompleteFlowPath="
                                 + NDTransactionManager.getContext().isLogCompleteFlowPath() + " FlowPathInstance = " + NDTransactionManager.getContext().getTrxId() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + NDTransactionManager.getContext().getTrxId());
                   }
                   NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);
                  
                   if (NDSys.bciTraceLevel > 3) {
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "","Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth()
                                 + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
                   }
               } else {
                   if (getBCITrace() > 2) {
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "","Warning: New flow path started with service method depth not 0. Depth = " 
                                 + NDTransactionManager.getContext().getServiceMethodDepth() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS + " ms). So terminating old flowpath with FlowPathInstance = " 
                                 + NDTransactionManager.getContext().getTrxId()  + ". New FlowpathInstanceID Header = "
                                 + nsFlowpathInstanceID);
                   }
                   // The old flowpath is terminated before new state is generated. Reversing the
                   // order would close the newly created flowpath instead of the stale one.
                   terminateFlowPath();
                   resetSpecialLocals();
                   checkFPGenMode(uri, parameters);
                   NDTransactionManager.getContext().setCorrelationIdHeader(correlationIdHeader);
                   // Unlike the depth-0 path, the cookie is passed as null here, so no
                   // cookie-based trace level is applied to a replacement flowpath.
                   generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
               }
           }
	  }
     catch (Exception e) {
         NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while calling method initOnServiceMethodEntryForSpringWebflux",e);
       }
      
   }
 
 /**
  * The status code is stored in thread-local flowpath state for the current request.
  */
 public static void dumpStatusCodeForUnderTow(int statusCode) {
	if (NDSys.bciTraceLevel > 2) {
   		 NDListener.logBCITrace(Server.TestRunIDValue, "", "","dumpStatusCodeForUnderTow , status code found "+statusCode);
   	}
	NDFlowpathGenerator.setTloclStatusCode(statusCode);
	}

 public static void dumpStatusCodeForSpringWebflux(int statusCode) {
   	  if (NDSys.bciTraceLevel > 2) {
    		 NDListener.logBCITrace(Server.TestRunIDValue, "", "","dumpStatusCodeForSpringWebflux , status code found "+statusCode);
    	}
      NDFlowpathGenerator.setTloclStatusCode(statusCode);
 }
}

package com.dorrerio.ndutils;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDReqHeaderDataBT;
import com.dorrerio.ndutils.cookie.NDCookieStats;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Method;
import java.util.Collection;

//class to dump data corresponding to header captured
public class NDHttpCapture {

  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  private static boolean isSecurityException = true;
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();

  /**
   * @param httpServerExchangeObj
   * @param reqResCapture
   */
   private static void getAllHeadersAndValuesForRequestForUndertow(Object httpServerExchangeObj, NDHttpReqRespCaptureSettings reqResCapture)
  {
    
    if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForRequestForUndertow() called. Going to dump all headers for request");

    try {
      
      String headerValue = null;
      String headerValueForCondition = null;
      // Duplicate-header state lives in the per-request context and is cleared first, so values
      // left over from an earlier request on this context are not reused.
      NDTransactionManager.getContext().getDuplicateHdrs().clear();// empty the duplicate headers

      Method getRequestHeaders = httpServerExchangeObj.getClass().getMethod("getRequestHeaders");
      Object headerMapReq = getRequestHeaders.invoke(httpServerExchangeObj);

      if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: getAllHeadersAndValuesForRequestForUndertow() getRequestHeaders : "+headerMapReq.toString());
      // header names come as "[a, b, c]"; strip the brackets and split
      Method getHeaderNames = headerMapReq.getClass().getMethod("getHeaderNames");
      Object CollHttpString = getHeaderNames.invoke(headerMapReq); 
      // Header names are read by parsing the collection's toString form, assumed to be "[a, b,
      // c]": drop the first and last character, then split on commas. For "[Host, Accept]" this
      // yields "Host" and " Accept", so each name is trimmed before use. An empty collection gives
      // "[]", which becomes one empty name.
      String data = CollHttpString.toString().substring(1, CollHttpString.toString().length() - 1);        
      String[] headerNames = data.split(",");

      Method get = headerMapReq.getClass().getMethod("get", String.class);

      if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: getAllHeadersAndValuesForRequestForUndertow() headerName length : "+headerNames.length);
      for (int i = 0; i < headerNames.length; i++) {
        String headerName = headerNames[i].trim();
        Object HeaderValue = get.invoke(headerMapReq, headerName);
        
        if ( HeaderValue != null) {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if ( value != null) {
            headerValue = value.toString();
            // Tag resolution sees the raw value, before URL encoding or truncation.
            resolvingTagFromReqHeaders(headerName,null,headerValue);
          }
            
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
          
          // The raw value is kept for condition stats before encodeURL changes it.
          if (NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;
            
          // Length mode 0 passes 0 as the max length. Any other mode truncates to the configured
          // maximum.
          if (0 == reqResCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
          }
          
          // The base business transaction is built from every header, whatever the capture level.
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName,headerValue);          
          if (3 == reqResCapture.getCaptureLevel()) {
            int headerNameId = getIDAndDumpHttpMetaRecord(headerName);

            // Headers listed in the header set also get their value interned as an ID. All other
            // headers are written with the value inline. Both use record type 12.
            if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
            } else {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }
            if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);
          }
          
          if (NDHttpConditionStats.getHttpMonitorEnabled() && 3 == reqResCapture.getCaptureLevel()){
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
          }
        }
      }
 
      // Below capture level 3, nothing is appended, so the name/value mapping is not dumped.
      if (3 > reqResCapture.getCaptureLevel()) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }

      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (NoSuchMethodException | IllegalAccessException noSuchMethodException) {
      // Missing-method and access errors are logged once per process. At trace level above 5 they
      // are logged every time. The flag is shared with the other Undertow methods, so the first
      // one logged silences the rest.
      if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForUndertow", "NoSuchMethodException occured in getAllHeadersAndValuesForRequest.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForUndertow", "Exception occured in getAllHeadersAndValuesForRequest.....", e);
    }
  }

  /**
   * This API will get all the headers from response
   *
   * @param httpServerExchangeObj
   * @param reqResCapture
   */
  private static void getAllHeadersAndValuesForResponseForUndertow(Object httpServerExchangeObj, NDHttpReqRespCaptureSettings reqResCapture)
  {
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponse() called. Going to dump all headers for response");

    try {
      
      String headerValue = null;
      Collection<String> headerValues = null;

      Method getResponseHeaders = httpServerExchangeObj.getClass().getMethod("getResponseHeaders");
      Object headerMapRes = getResponseHeaders.invoke(httpServerExchangeObj);
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside getAllHeadersAndValuesForResponseForUndertow headerMap" +headerMapRes.toString());

      Method getHeaderNames = headerMapRes.getClass().getMethod("getHeaderNames");
      Object CollHttpString = getHeaderNames.invoke(headerMapRes);
      String data = CollHttpString.toString().substring(1, CollHttpString.toString().length() - 1);
      String[] headerNames = data.split(",");

      
      Method get = headerMapRes.getClass().getMethod("get", String.class);
        if (ndHttpCptureTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside getAllHeadersAndValuesForResponseForUndertow length "+headerNames.length);
        
      for (int i = 0; i < headerNames.length; i++) {
        String headerName = headerNames[i].trim();
        Object HeaderValue = get.invoke(headerMapRes, headerName);
        
        if ( HeaderValue != null) {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if ( value != null) {
            // Unlike the request side, this stores the whole header-values object's string, not
            // just its first element. If a header's lookup returns null, headerValue still holds
            // the previous header's value, and the dump below runs with it.
            headerValue = HeaderValue.toString();
          }
          
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponseForUndertow()- header names fetched successfully - " + headerNames + ", " + headerNames.toString());
        }
        
        // headerValues is never assigned here, so both calls always get a null collection and only
        // the single headerValue string.
        resolvingTagFromResHeaders(headerName, headerValues, headerValue);
        dumpResponseHeaderValues(headerValues, headerValue, headerName, reqResCapture);
      }
    }
    catch (NoSuchMethodException | IllegalAccessException nse) {
      // This uses a lower trace threshold, 3, than the request side, which uses 5.
      if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "Exception occured in getAllHeadersAndValuesForResponse.....", e);
    }

    // This runs even after an exception above, so at levels 2 and 3 the mapping is dumped with
    // whatever was appended before the failure.
    if (1 == reqResCapture.getCaptureLevel()) {
      if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
      return;
    }
  
    dumpMappingOfHdrNameIdWithValue(false);
    
  }

  /**
   * It will dump http request headers on context.
   *
   * @param httpServerExchangeObj
   * @param reqCapture
   */
  private static void dumpHttpReqHeadersForUndertow(Object httpServerExchangeObj, NDHttpReqRespCaptureSettings reqCapture) {

    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpReqHeadersForUndertow");

    try {

      //get http method details
      if (3 == reqCapture.getCaptureLevel()) {
        Method getRequestMethod = httpServerExchangeObj.getClass().getMethod("getRequestMethod");
        Object httpString = getRequestMethod.invoke(httpServerExchangeObj);
        Method toString = httpString.getClass().getMethod("toString");
        Object httpMethod = toString.invoke(httpString);
        
        // The shared header buffer is cleared before HTTPMethod is appended, so the method is the
        // first entry for this request. That happens only at capture level 3.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        if (null != httpMethod) {
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpReqHeadersForUndertow httpMethod "+httpMethod.toString());

          int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
          int headerValueId = getIDAndDumpHttpMetaRecord((String)httpMethod);

          appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
        } else {
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping HTTPMethod ,as its value found null.");
        }
      }

      if (0 == reqCapture.getHdrMode()) {
        getAllHeadersAndValuesForRequestForUndertow(httpServerExchangeObj, reqCapture);
      } else {
        getSpecifiedHeadersForRequestForUndertow(httpServerExchangeObj, reqCapture);
      }
    }
    catch (NoSuchMethodException noSuchMethodException) {
      if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpReqHeaders", "NoSuchMethodException occured in dumpHttpReqHeaders.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpReqHeaders", "Exception occured in dumpHttpReqHeaders.....", e);
    }
  }

  private static void dumpHttpRespHeadersForUndertow(Object httpServerExchangeObj, NDHttpReqRespCaptureSettings respCapture, boolean isUnhandledExceptionCase) {
    
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpRespHeadersForUndertow");
    try {

      Method getStatus = httpServerExchangeObj.getClass().getMethod("getStatusCode");
      
      // setAccessible is tried only when the system flag allows it. A SecurityException is logged
      // once, unless BCI error logging is above 2, and the invoke still proceeds.
      if (NDSys.statusCodeAccessible) {
      try {
        getStatus.setAccessible(true);
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","getstatus set Accessible...");
      } catch (SecurityException e2) {
        if (NDSys.getEnableBCIErrorlog() > 2 || isSecurityException) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "Exception in setting getstatus accessible"+ e2);
          isSecurityException = false;
        }
      }
      } 
      
      //get response code
      Object responseCode = getStatus.invoke(httpServerExchangeObj);
      int statusCode = ((Integer) responseCode).intValue();
      
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpRespHeadersForUndertow int statusCode "+ statusCode);

      // For unhandled exceptions, a status at or below the configured minimum, e.g. 200 when the
      // minimum is 399, is replaced by the configured unhandled status code. The code substituted
      // here is what is recorded in the context and the thread local.
      if (isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode)
        statusCode = NDSys.getUnhandledStatusCode();
        
      // The name/value buffer is reset before the status is appended as "statusCode," e.g. "500,".
      // Header entries appended later follow this prefix.
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      // The cast above already unboxes responseCode, so a null status would throw before this
      // check. This else branch is only reached if that cast succeeds.
      if (null != responseCode) {
        NDTransactionManager.getContext().getHeaderNameValueId().append(statusCode);
        NDTransactionManager.getContext().getHeaderNameValueId().append(',');
        NDFlowpathGenerator.setTloclStatusCode(statusCode);
        // statusCode indexes arrErrorCodes directly, so a status code outside that array's bounds
        // throws. The generic catch below handles that exception.
        if (NDBTManager.arrErrorCodes[statusCode] && null != NDTransactionManager.getContext().getBTObj()) {
          NDTransactionManager.getContext().getBTObj().setbtCategory((byte) 13);
        }
      } else {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping responseCode as the value of status code is found null.");
      }

      // Level 1 stops after recording the status code, unless BT rules read response headers. In
      // that case headers are still collected.
      if (1 == respCapture.getCaptureLevel() && !NDBTRuleExecutor.isBTfromResponseHeader) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }

      if (0 == respCapture.getHdrMode()) {
        getAllHeadersAndValuesForResponseForUndertow(httpServerExchangeObj, respCapture);
      } else {
        getSpecifiedHeadersForResponseForUndertow(httpServerExchangeObj, respCapture);
      }
    }
    catch (NoSuchMethodException noSuchMethodException) {
      if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "NoSuchMethodException occured in dumpHttpRespHeaders.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e) {
      // General exceptions share the one-time log flag, so after the first logged error from any
      // of these methods they are silent unless trace is above 5.
      if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "Exception occured in dumpHttpRespHeaders.....", e);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
  }
  
  
  
  public static void dumpHttpResponseForUndertow(Object httpServerExchange) {
    if (null != httpServerExchange) {
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: dumpHttpResponseForUndertow"+httpServerExchange.getClass().getName()); 
      dumpHttpResponse(httpServerExchange, false);
    } else {
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: dumpHttpResponseForUndertow is object null ");
    }
  }

  public static void dumpHttpRequestInUnhandledExcCase(String uri, String queryParam, Object httpServletRequest) {
    try {
      // A request is dumped only for the current test run and only at service depth 1. This keeps
      // nested or stale-run calls from writing a second record.
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        return;
      } else if (NDSys.getThreadLocalServiceMethodDepth() != 1) {
        if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: Returning without dumping http request record as it service depth is not 1. flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
        return;
      }

      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId());

      // With no BT object, category 13 is assumed.
      byte category = 13;
      if (null != NDTransactionManager.getContext().getBTObj()) {
        category = NDTransactionManager.getContext().getBTObj().getbtcategory();
      }

      NDHttpReqRespCaptureSettings reqCapture = null;

      // Condition-stat header slots from the previous request are nulled before new values are
      // saved.
      if (NDHttpConditionStats.getHttpMonitorEnabled()) {
        //Initialising Request Headers Condition http Stats 
        for (int i = 0; i < NDTransactionManager.getContext().getHttpStatsHdrValueArr().length; i++) {
          NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i] = null;
        }
      }

      // For full-flowpath logging, the full-FP settings are used only when their level is above 0.
      // Otherwise reqCapture stays null and no headers are dumped.
      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      }
      else if (NDSys.isLogLevelOneFpMethod()) {
        // The level-one path prefers full-FP settings unless category is 10. Even then, full-FP
        // settings still apply if the FP is already forced or no transaction may be discarded.
        // Otherwise it falls back to level-one settings.
        if (reqCapture == null && (category != 10 ||  NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) && NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
        if (reqCapture == null && NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getCaptureLevel() > 0) {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqL1FPSettings();
        }
      }

      // Headers are dumped at level 3, or at any level when BT rules need request headers.
      if (reqCapture != null && (3 == reqCapture.getCaptureLevel() || NDBTRuleExecutor.isBTfromRequestHeader)) {
        dumpHttpReqHeaders(httpServletRequest, reqCapture);
      }

      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSettings.ndCookieSettings.isCookieMonEnabled : " + NDSettings.ndCookieSettings.isCookieMonEnabled());
      if (NDSettings.ndCookieSettings.isCookieMonEnabled()) {
        NDCookieStats.handleCapturedCookies(httpServletRequest);

      }

      // Condition values are saved only when some condition header is configured.
      if (NDHttpConditionStats.getHttpMonitorEnabled() && (NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0)) {
        saveRequestHttpHdrValueForConditons(httpServletRequest);
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRequestInUnhandledExcCase", "Error in dumpHttpRequest", e);
    }
  }

}

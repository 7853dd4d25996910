package com.dorrerio.ndutils;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.session.NDCustomDataHeader;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;

public class NDHttpCapture {
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
  /**
     * This method extracts the http header values used by the http conditions from the response object
     * @param httpServletResponseObj
     */
    private static void saveResponseHttpHdrValueForConditonsForPlay(Object httpServletResponseObj) {
      try {
        String headerValue = null;
        Enumeration<String> allHeaderValues = null;
        if (ndHttpCptureTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Response conditionList=" + NDHttpConditionStats.httpStatsToCaptureRespHders + " size=" + NDHttpConditionStats.httpStatsToCaptureRespHders.size());
        Method getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);

        for (int i = 0; i < (NDHttpConditionStats.httpStatsToCaptureRespHders).size(); i++) {
          String headerName = (NDHttpConditionStats.httpStatsToCaptureRespHders).get(i);
          headerValue = null;
          try {
            allHeaderValues = (Enumeration) getHeaders.invoke(httpServletResponseObj, headerName);
          } catch (ClassCastException cce) {
            continue;
          }
          // Every value of the header is read, and only the last one is kept. The null check below
          // only logs; it does not skip the value.
          while (allHeaderValues.hasMoreElements()) {
            headerValue = allHeaderValues.nextElement();
            if (headerValue == null) {
              if (ndHttpCptureTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            }
          }
          // A header with no values, or whose last value is null, is not stored for the
          // conditions.
          if (null != headerValue) {
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValue);
          }

        }
      } catch (NoSuchMethodException noSuchMethodException) {
        // Log only once unless the trace level is above 5.
        if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveResponseHttpHdrValueForConditons", "NoSuchMethodException occured in saveResponseHttpHdrValueForConditons.....", noSuchMethodException);
          isNoSuchMethodExceptionGetHeadersDumped = true;
        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveResponseHttpHdrValueForConditons", "Exception occured in saveResponseHttpHdrValueForConditons.....", e);
      }
    }

    public static void checkSizeHttpHdrValueForConditions(int index)
    {
      try {
	// Any failure, such as a missing context, is logged, and the old array is kept unchanged.
	int oldLength = NDTransactionManager.getContext().getHttpStatsHdrValueArr().length;
	int newLength = 0;
	// grow the array until the index fits
	while(newLength<=index){
	  // Each pass adds 1 + 2*oldLength, so the array at least doubles and still grows by one when
	  // the current length is 0. For example, oldLength 4 and index 10 give 9, then 18, so the new
	  // array has 18 slots.
	  newLength += 1+oldLength*2;
	}
	String[] tempArr = new String[newLength];
	// Only the old slots are copied. The new tail stays null until a header value is saved at that
	// index.
	for(int i=0;i<oldLength;i++)
	  tempArr[i] = NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i];
	NDTransactionManager.getContext().setHttpStatsHdrValueArr(tempArr);
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "checkSizeHttpHdrValueForConditions", "Exception in allocating size . Index = " + index + ", Exception ", e);
      }
    } 
  
  public static boolean checkConditionsForCookieSettingInResponse(int setCookieMode) {
    try {
      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: checkConditionsForCookieSettingInResponse called. trxid: " + NDSys.getTrxId());
      // No cookie is set for a thread whose test run differs from the current one.
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber() + " url: " + NDTransactionManager.getContext().getURL());
        }
        return false;
      }
       
      // Mode 0 is method entry, mode 1 is method exit, and any other value means response commit.
      if (setCookieMode == 0) {
        // A configured depth of 0 turns cookie setting off for this mode.
        if (0 == NDSettings.ndHttpCaptureSettings.getMethodEntryDepth2SetCookie()) {
          // means 0 is depth so not to set cookie on method entry
          return false;  
        } 
        // The cookie is set only while the service method depth is at or below the configured
        // depth. For example, depth 2 allows depths 1 and 2.
        if (NDSys.getThreadLocalServiceMethodDepth() > NDSettings.ndHttpCaptureSettings.getMethodEntryDepth2SetCookie()) {
          return false;
        }
        else{
          return true;
        } 
      } else if (setCookieMode == 1) {
        if (0 == NDSettings.ndHttpCaptureSettings.getMethodExitDepth2SetCookie()) {
          // means 0 is depth so not to set cookie on method exit
          return false;    
        } 
        if (NDSys.getThreadLocalServiceMethodDepth() > NDSettings.ndHttpCaptureSettings.getMethodExitDepth2SetCookie()) {
          return false;
        }else {
          return true;
        }
      } else {
        // response commit
        if (NDSettings.ndHttpCaptureSettings.isSetCookieOnResponseCommit()) {
          return true;
        } 
        if (NDSys.getBCITrace() > 3){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Included url list is empty. So setting cookie for all uri. Current uri: " + NDTransactionManager.getContext().getURL() + " depth: "+ NDSys.getThreadLocalServiceMethodDepth());
        }
        return false;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "checkConditionsForCookieSettingInResponse", "Exception in checking condition for filtering urls for setting cookie. Exception ", e);
      return false;
    }
  }

  public static String getResponseStatus(Object httpServletRespObj) {
    try {
      // The reactive Spring response is matched by class name, and getStatusCode is looked up on
      // its superclass.
      if(httpServletRespObj.getClass().toString().contains("org.springframework.http.server.reactive.ReactorServerHttpResponse")){
         Method getStatus = httpServletRespObj.getClass().getSuperclass().getMethod("getStatusCode");
         Object responseCode = getStatus.invoke(httpServletRespObj);
         if (null != responseCode) {
            return responseCode.toString();
         }
         // "0" is returned when the status is null or cannot be read, so callers always get a
         // non-null string.
         return "0";
      }else{
         Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
         Object responseCode = getStatus.invoke(httpServletRespObj);
         if (null == responseCode) {
            return "0";
         }
         return responseCode.toString();
      }
    } catch (Exception e) {
      return "0";
    }
  }

  /**
     * Dump http response headers in case unhandled exception has occured
     * @param httpServletResponseObj
     */
    public static void dumpHttpResponseInUnhandledExcCase (Object httpServletResponseObj) {
      // The wrapper methods catch everything, so capture failures never reach the instrumented
      // application. Errors are logged only when the BCI error log is enabled.
      try {
        dumpHttpResponse(httpServletResponseObj, true);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInUnhandledExcCase", "Exception while capture http headers - ", e);
      }
    }   

    public static void dumpHttpResponseInUnhandledExcCaseForPlay (Map resheadermap) {
      try {
        dumpHttpResponseForPlay(resheadermap, true);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "Exception while capture http headers - ", e);
      }
    }

    public static void dumpHttpResponseInNormalCase(Object httpServletResponseObj) {
      try {
	if(NDSys.enableCaptureNetDelay){
	  // The timing header can only be added before the response is committed. A committed response
	  // is just traced.
	  Method commit = httpServletResponseObj.getClass().getMethod("isCommitted");
	  boolean isCommited = (Boolean)commit.invoke(httpServletResponseObj);
	  if (isCommited == false){
	    // The timestamp uses the same epoch offset as the flowpath times.
	    long responseStartTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
	    String responseTime = Long.toString(responseStartTime);
	    if (NDSys.bciTraceLevel > 2) {
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Response start time in Network Delay : " + responseTime);
	    }
	    Method method =  httpServletResponseObj.getClass().getMethod("setHeader", String.class, String.class);
	    method.invoke(httpServletResponseObj, NDHelper.cavResponseNetDelayHeader, responseTime);
	  }else{
	    if (NDSys.bciTraceLevel > 2) {
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Response header already commited : "+isCommited);
	    }
	  }
	}
	// The response record is dumped whether or not the network delay header was set.
	dumpHttpResponse(httpServletResponseObj, false);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInNormalCase", "Exception while capture http headers - ", e);
      }
    }

    public static void dumpHttpResponseInNormalCaseForPlay(Map resheadermap) {
      try {
        dumpHttpResponseForPlay(resheadermap, false);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInNormalCaseForPlay", "Exception while capture http headers - ", e);
      }
    }

    public static void dumpHttpResponse(Object httpServletResponseObj, boolean isUnhandledExceptionCase) {
      // The record is dropped when this thread belongs to a different test run than the current
      // one, so data from an old run is not written.
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        return;
      }
      // Only the outermost service call, at depth 1, writes the response record. Nested service
      // calls on the same thread return early.
      if(NDSys.getThreadLocalServiceMethodDepth() != 1){
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping http response record as it service depth is not 1. flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: "+ NDSys.getThreadLocalServiceMethodDepth());
        return;
      }

      // Elapsed time of the flowpath in ms, measured on the same clock as the flowpath timestamp
      // (wall clock minus Server.cavEpochDiffTime). The cast to int assumes the duration fits in
      // an int.
      int fpDuration = (int)(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      // 9 is the category used when no BT object is attached to the context.
      byte category = 9;
      if(null != NDTransactionManager.getContext().getBTObj()){
        // This path always passes 200 as the status, while the Map-based path passes the status
        // code stored in the context.
        category = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, 200);
      }

      if(NDTransactionManager.getContext().getBTObj() != null)
        NDTransactionManager.getContext().getBTObj().setbtCategory(category);

      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponse() method starts.");
      NDHttpReqRespCaptureSettings respCapture = null;
      // A flowpath logged completely only ever uses the full-flowpath settings and never falls
      // back to L1.
      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
         }
      } else if (NDSys.isLogLevelOneFpMethod() || NDTransactionManager.getContext().getTargetDepth() != 0) {
        // Full capture unless the BT is marked for discard and the flowpath is not forced;
        // otherwise fall back to L1 capture.
        if(((category!=10) || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) ||
	        NDBTMonitor.isNotToDisacrdAnyTransaction()) &&
	        NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
        }
        // L1 settings are a fallback only. They are used when full capture was not chosen or its
        // capture level is 0.
        if (respCapture == null &&
            NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespL1FPSettings();          
        }
      }
      if (respCapture != null) {
	    // An Undertow exchange is not a servlet response, so it gets its own header dump. It is
	    // also skipped for condition headers and custom header capture below.
	    if(httpServletResponseObj.getClass().getName().contains("io.undertow.server.HttpServerExchange")){
	      dumpHttpRespHeadersForUndertow(httpServletResponseObj, respCapture, isUnhandledExceptionCase);
	    }else{
	      dumpHttpRespHeaders(httpServletResponseObj, respCapture, isUnhandledExceptionCase);
	    }
      }
      if (NDHttpConditionStats.getHttpMonitorEnabled()) {
        if (NDHttpConditionStats.httpStatsToCaptureRespHders.size() > 0 && !httpServletResponseObj.getClass().getName().contains("io.undertow.server.HttpServerExchange")) {
          saveResponseHttpHdrValueForConditons(httpServletResponseObj);
        }
        // The name/value id buffer is cleared after each response, so ids do not carry over into
        // the next request on this context.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
      
      if (NDSettings.ndSessionSettings.isCustomResHeaderCapturing()) {
        if(!httpServletResponseObj.getClass().getName().contains("io.undertow.server.HttpServerExchange"))
          NDCustomDataHeader.handleCapturedHttpRespHeaders(httpServletResponseObj);
        // The specific-header buffer is written as a 17 record only when it has content, and it is
        // cleared right after.
        if ((NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0)) {
          dump17Record();
          NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
        }
      }
    }

    public static void dumpHttpResponseForPlay (Map resheadermap, boolean isUnhandledExceptionCase) {
      int fpDuration = (int)(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      byte category = 9;
      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()){
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID="+NDSys.getTrxId()+ " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        return;
      }

      if(NDSys.getThreadLocalServiceMethodDepth() != 1){
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping http response record as it service depth is not 1. flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: "+NDSys.getThreadLocalServiceMethodDepth());
        return;
      }

      if(null != NDTransactionManager.getContext().getBTObj()){
        category = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, NDTransactionManager.getContext().getStatusCode());
      }

      if(NDTransactionManager.getContext().getBTObj() != null)
        NDTransactionManager.getContext().getBTObj().setbtCategory(category);

      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponse() method starts.");
      NDHttpReqRespCaptureSettings respCapture = null;
      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
         }
      } else if (NDSys.isLogLevelOneFpMethod() || NDTransactionManager.getContext().getTargetDepth()!=0) {
        // Full capture unless the BT is marked for discard and the flowpath is not forced;
        // otherwise fall back to L1 capture.

        if(((category!=10) || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) && NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
        }

        if (respCapture == null && NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespL1FPSettings();
        }
      }
      if (respCapture != null) {
        dumpHttpRespHeadersForPlay(resheadermap, respCapture, isUnhandledExceptionCase);
      }

      if (NDHttpConditionStats.getHttpMonitorEnabled()) {
        if (NDHttpConditionStats.httpStatsToCaptureRespHders.size() > 0) {
          saveResponseHttpHdrValueForConditonsForPlay(resheadermap);
        }
      }
    }

  private static void handleSettingHeadersInRespObj (Object httpServletRespObj) {
    try {
      String hdrFPIName = NDSettings.ndHttpCaptureSettings.getFPHeaderName();
      String hdrStatusCode = "CavNDStatusCode";
      Method setHdrName = httpServletRespObj.getClass().getMethod("setHeader", String.class, String.class);
      // The flowpath id header is set first. The status header is then added only when a status
      // can be read.
      setHdrName.invoke(httpServletRespObj, hdrFPIName, NDSys.getTrxId());
      
      Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
      Object responseCode = getStatus.invoke(httpServletRespObj);
      if (null != responseCode)
        setHdrName.invoke(httpServletRespObj, hdrStatusCode, responseCode + "");
      else {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not Setting responseCode as the value of status code is found null.");
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "handleSettingHeadersInRespObj", "Error while setting custome headers in response object. ", e);
    }
  }

  private static void dumpURLMetaDataRecord(long Id, String uri) {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      // Format is "7,<id>,<url>\n".
      sb.append("7,");
      sb.append(Id).append(',');

      // The URL is cut to the configured capture length before the newline is added, so the
      // newline is always kept.
      if (uri.length() > NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLen()) {
        sb.append(uri, 0, NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLen());
      } else {
        sb.append(uri);
      }

      sb.append("\n");
      int len = sb.length();
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 7 Record : " + sb.toString());
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;
      // Each char is cast to a byte, so only the low 8 bits survive. The reusable byte buffer must
      // be at least as long as the record.
      for (int i = 0; i < len; i++) {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpURLMetaDataRecord", "Exception occured in dumpURLMetaDataRecord.....",e);
    }
  }
	
	private static void appendHeaderNameIdAndValueId(int headerNameId, int headerValueId, int type) {
    try {
      // The buffered pairs are flushed before appending if adding about 20 more chars needs a
      // dump. The record type comes from the type argument: 12 and 13 select the two mapping
      // variants and 18 writes an 18 record.
      if (validateIsNeedToDumpNow(NDTransactionManager.getContext().getHeaderNameValueId().length()+20)) {
        if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 0){
          if (type == 12) {
            dumpMappingOfHdrNameIdWithValue(true);
          } else if (type == 13) {
            dumpMappingOfHdrNameIdWithValue(false);
          }else if(type == 18){
            dump18Record();
          }
          // The buffer is cleared only after a non-empty flush. For any other type, the pending
          // pairs are dropped without being written.
          NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        }
      }
      // Each entry is "nameId:valueId|". For example, name 3 with value 7 appends "3:7|".
      NDTransactionManager.getContext().getHeaderNameValueId().append(headerNameId);
      NDTransactionManager.getContext().getHeaderNameValueId().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId().append(headerValueId);
      NDTransactionManager.getContext().getHeaderNameValueId().append('|');
    } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "appendHeaderNameIdAndValueId", "Exception occured in appendHeaderNameAndValueID.....",e);
    }
  }
}

package com.dorrerio.ndutils;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDReqHeaderDataBT;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Captures HTTP request and response headers and status codes, and writes them into the
 * per-transaction buffers.
 */
public class NDHttpCapture {

  
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  private static boolean isSecurityException = true;
  
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();//get from setting
  
  /**
   * Collects a header name id and its value
   * @param headerNameId id of the header name
   * @param headerValue value of the header
   * @param type record type to dump when the buffer is full
   */
  private static void appendHeaderNameIdAndValue(int headerNameId, String headerValue, int type) {
    try {
      // Flush before appending when the pending text plus this value plus a 10-character allowance
      // for the id and separators would need a dump, but only if something is already buffered; an
      // empty buffer always takes the value, even an oversized one.
      if (validateIsNeedToDumpNow(headerValue.length() + 10 + NDTransactionManager.getContext().getHeaderNameValueId().length()) && NDTransactionManager.getContext().getHeaderNameValueId().length() > 0) {
        // The type picks the record the buffered text is flushed as: 12 and 13 go through the
        // name/value mapping dump with true and false, 18 through dump18Record; any other type
        // drops the buffered text without dumping it.
        if (type == 12) {
          dumpMappingOfHdrNameIdWithValue(true);
        } else if (type == 13) {
          dumpMappingOfHdrNameIdWithValue(false);
        } else if (type == 18) {
          dump18Record();
        }
        // The buffer is cleared only after its contents have been dumped, so nothing is lost or
        // written twice.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
      // Each entry has the form id:<value>| e.g. id 7 with value "gzip" gives 7:<gzip>|; the angle
      // brackets delimit values that may themselves hold ':' or '|'.
      NDTransactionManager.getContext().getHeaderNameValueId().append(headerNameId);
      NDTransactionManager.getContext().getHeaderNameValueId().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId().append('<');
      NDTransactionManager.getContext().getHeaderNameValueId().append(checkAndTrimValueUptoMaxChar(headerValue));
      NDTransactionManager.getContext().getHeaderNameValueId().append('>');
      NDTransactionManager.getContext().getHeaderNameValueId().append('|');
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "appendHeaderNameIdAndValue", "Exception occured in appendHeaderNameIdAndValue.....", e);
    }
  }
  
  /**
   * Collects a header name id and its value for session attribute capture
   * @param headerNameId id of the header name
   * @param fieldType type of the captured field
   * @param headerValue value of the header
   */
  private static void appendHeaderNameIdAndValue2SpecificSessAttr(int headerNameId, int fieldType, String headerValue) {
    try {
      // The same flush rule as appendHeaderNameIdAndValue, but this buffer is always flushed as a
      // 17 record.
      if (validateIsNeedToDumpNow(headerValue.length() + 10 + NDTransactionManager.getContext().getHeaderNameValueId2Specific().length()) && NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0) {
        dump17Record();
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
      }
      // This overload always writes mode 0, so an entry reads 0:id:type:<value>| e.g.
      // 0:7:2:<abc>|.
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append("0");
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(headerNameId);
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(fieldType);
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append('<');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(checkAndTrimValueUptoMaxChar(headerValue));
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append('>');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append('|');
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "appendHeaderNameIdAndValue", "Exception occured in appendHeaderNameIdAndValue.....", e);
    }
  }
  
  /**
   * Collects a header name id and its value for session attribute capture, with mode and method id
   * @param headerNameId id of the header name
   * @param fieldType type of the captured field
   * @param headerValue value of the header
   * @param mode capture mode; for 1 and 2 the method id and sequence number are added
   * @param mid method id
   */
  private static void appendHeaderNameIdAndValue2SpecificSessAttr(int headerNameId, int fieldType, String headerValue, int mode, int mid) {
    try {
      // The allowance is 50 rather than 10 because mode 1 and 2 entries also carry the method id
      // and sequence number.
      if (validateIsNeedToDumpNow(headerValue.length() + 50 + NDTransactionManager.getContext().getHeaderNameValueId2Specific().length()) && NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0) {
        dump17Record();
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
      }
      // For mode 1 or 2 an entry reads mode:mid:seq:id:type:<value>| e.g. 1:42:3:7:2:<abc>|; other
      // modes omit mid and seq.
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(mode);
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      if(mode == 1 || mode == 2){
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(mid);
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(NDTransactionManager.getContext().getSeqNum());
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      }
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(headerNameId);
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(fieldType);
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append('<');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append(checkAndTrimValueUptoMaxChar(headerValue));
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append('>');
      NDTransactionManager.getContext().getHeaderNameValueId2Specific().append('|');
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "appendHeaderNameIdAndValue", "Exception occured in appendHeaderNameIdAndValue.....", e);
    }
  }
  
/**
   * Dumping Http Request Headers
   * 1. Get all headers and their values for current request
   * 2. If header is in hash map (specified headers), go to step 3. Else loop again
   * 3. Get mapped Int id for header name (if header name not in file, dump meta record for header name and map Int id)
   * 4. Get mapped Int id for header value (if header value not in file, dump meta record for header value and map Int id)
   * 5. Append captured values to thread local
   */
  private static void dumpHttpReqHeaders(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqCapture) {
    try {
      if (3 == reqCapture.getCaptureLevel()) {
        //get the HttpServletRequest.getMethod object and invoke to get HTTP Method
        Method getMethod = httpServletRequestObj.getClass().getMethod("getMethod");
        Object httpMethod = getMethod.invoke(httpServletRequestObj);
        // The buffer is cleared first so that HTTPMethod is always the first entry of the request
        // record.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        if (null != httpMethod) {
          //get the meta id -- append the data as it is --no need to check for max char
          int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
          int headerValueId = getIDAndDumpHttpMetaRecord((String) httpMethod);
          appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
        } else {
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping HTTPMethod ,as its value found null.");
        }
      }

      //if header mode is 0 capture all header
      if (0 == reqCapture.getHdrMode()) {
        getAllHeadersAndValuesForRequest(httpServletRequestObj, reqCapture);
      } else {
        //capture particular headers
        getSpecifiedHeadersForRequest(httpServletRequestObj, reqCapture);
      }

    } catch (NoSuchMethodException noSuchMethodException) {
      // The missing-method error is logged only once per process unless tracing is above 5; the
      // flag is shared with the response-side methods, so whichever logs first silences the
      // others.
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpReqHeaders", "NoSuchMethodException occured in dumpHttpReqHeaders.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpReqHeaders", "Exception occured in dumpHttpReqHeaders.....", e);
    }
  }
  
  /**
   * Dumping Http Request Headers from play
   */
  private static void dumpHttpReqHeadersForPlay(String httpMethod, Map reqHeaderMap, NDHttpReqRespCaptureSettings reqCapture) {
    try {
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != httpMethod) {
        //get the meta id -- append the data as it is
        int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
        int headerValueId = getIDAndDumpHttpMetaRecord((String) httpMethod);
        appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
      } else {
        if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping HTTPMethod ,as its value found null.");
      }

      //if header mode is 0 capture all header
      if (0 == reqCapture.getHdrMode()) {
        getAllHeadersAndValuesForRequestForPlay(reqHeaderMap, reqCapture);
      } else {
        //capture particular headers
        getSpecifiedHeadersForRequestForPlay(reqHeaderMap, reqCapture);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpReqHeadersForPlay", "Exception occured in dumpHttpReqHeaders.....", e);
    }
  }
  
  
  /**
   * Dumping Http Request Headers from play framework 2.6
   */
  private static void dumpHttpReqHeadersForPlay2_6(String httpMethod, Map reqHeaderMap, NDHttpReqRespCaptureSettings reqCapture) {
    try {
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != httpMethod) {
        //get the meta id -- append the data as it is
        int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
        int headerValueId = getIDAndDumpHttpMetaRecord((String) httpMethod);
        appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
      } else {
        if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping HTTPMethod ,as its value found null.");
      }
      //if header mode is 0 capture all header
      if (0 == reqCapture.getHdrMode()) {
        getAllHeadersAndValuesForRequestForPlay2_6(reqHeaderMap, reqCapture);
      } else {
        //capture particular headers
        getSpecifiedHeadersForRequestForPlay2_6(reqHeaderMap, reqCapture);
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpReqHeadersForPlay2_6", "Exception occured in dumpHttpReqHeaders from play 2.6.....", e);
    }
  }
  
  /****Resp headers dump****
   * Dumping Http Response Headers from play
   */
  /*
   * 1. Get all headers and their values for current response
   * 2. If header is in hash map (specified headers), go to step 3. Else loop again
   * 3. Get mapped Int id for header name (if header name not in file, dump meta record for header name and map Int id)
   * 4. Get mapped Int id for header value (if header value not in file, dump meta record for header value and map Int id)
   * 5. Append captured values to thread local
   */
  private static void dumpHttpRespHeadersForPlay(Map resheadermap, NDHttpReqRespCaptureSettings respCapture, boolean isUnhandledExceptionCase) {
    try {
      //the response code is taken from the transaction context
      Object responseCode = NDTransactionManager.getContext().getStatusCode();
      // The cast runs before the null check, so a null status code throws NullPointerException
      // here and the else branch below is never reached; the exception is logged by the outer
      // catch.
      int statusCode = (Integer) responseCode;
      // Same substitution rule as the servlet path: a status at or below the configured minimum is
      // replaced when the exception was unhandled.
      if (isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode) {
        statusCode = NDSys.getUnhandledStatusCode();
      }
      // Clearing here makes the status code, followed by a comma, the first field of the response
      // record.
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != responseCode) {
        //the response code is appended as it is, without a meta id
        NDTransactionManager.getContext().getHeaderNameValueId().append(statusCode);
        NDTransactionManager.getContext().getHeaderNameValueId().append(',');

      } else {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping responseCode as the value of status code is found null.");
      }

      //if capture level is 1, return
      if (1 == respCapture.getCaptureLevel()) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      //if header mode is 0 capture all header
      if (0 == respCapture.getHdrMode()) {
        getAllHeadersAndValuesForResponseforPlay(resheadermap, respCapture);
      } else {
        //capture particular headers
          getSpecifiedHeadersForResponseForPlay(resheadermap, respCapture);
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeadersForPlay", "Exception occured in dumpHttpRespHeaders.....", e);
    }
  }
  
  /**
   * Dumping Http Response Headers
   */
  /*
   * 1. Get all headers and their values for current response
   * 2. If header is in hash map (specified headers), go to step 3. Else loop again
   * 3. Get mapped Int id for header name (if header name not in file, dump meta record for header name and map Int id)
   * 4. Get mapped Int id for header value (if header value not in file, dump meta record for header value and map Int id)
   * 5. Append captured values to thread local
   */
  private static void dumpHttpRespHeaders(Object httpServletRespObj, NDHttpReqRespCaptureSettings respCapture, boolean isUnhandledExceptionCase) {
    try {
      //get the HttpServletResponse.getstatus object and invoke to get response code
      Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
      // setAccessible is tried only when enabled in settings; a SecurityException is logged once
      // unless the BCI error log level is above 2, and getStatus is then invoked without it.
      if (NDSys.statusCodeAccessible) {
        try {
          getStatus.setAccessible(true);
          if (ndHttpCptureTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getstatus set Accessible...");
          }
        } catch (SecurityException e) {
          if (NDSys.getEnableBCIErrorlog() > 2 || isSecurityException) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "Exception in setting getstatus accessible" + e);
            isSecurityException = false;
          }
        }
      }

      Object responseCode = getStatus.invoke(httpServletRespObj);
      // The cast runs before the null check below, so a null from getStatus throws
      // NullPointerException here rather than taking the trace branch.
      int statusCode = (Integer) responseCode;
      // In the unhandled-exception case a status at or below the configured minimum is replaced,
      // e.g. with a minimum of 399 a reported 200 becomes the configured unhandled code, while a
      // 500 stays 500.
      if (isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode) {
        statusCode = NDSys.getUnhandledStatusCode();
      }
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != responseCode) {
        NDTransactionManager.getContext().getHeaderNameValueId().append(statusCode);
        NDTransactionManager.getContext().getHeaderNameValueId().append(',');
        //always set the status code for the flowpath
        NDFlowpathGenerator.setTloclStatusCode(statusCode);
      
        // The status code indexes the error-code table directly, so a code outside the table's
        // bounds throws ArrayIndexOutOfBoundsException, which the outer catch logs; the header
        // capture below is then skipped.
        if(NDBTManager.arrErrorCodes[statusCode] != false && null != NDTransactionManager.getContext().getBTObj()){
          NDTransactionManager.getContext().getBTObj().setbtCategory((byte) 13);
        }
      } else {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping responseCode as the value of status code is found null.");
      }

      //if capture level is 1, return
      if (1 == respCapture.getCaptureLevel() && !NDBTRuleExecutor.isBTfromResponseHeader) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      //if header mode is 0 capture all header
      if (0 == respCapture.getHdrMode()) {
          getAllHeadersAndValuesForResponse(httpServletRespObj, respCapture);
      } else {
        //capture particular headers
          getSpecifiedHeadersForResponse(httpServletRespObj, respCapture);
      }
    } catch (NoSuchMethodException noSuchMethodException) {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "NoSuchMethodException occured in dumpHttpRespHeaders.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    } catch (Exception e) {
      // Any other exception shares the once-only flag with NoSuchMethodException, so after the
      // first logged error, later errors here are logged only at trace level above 5.
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "Exception occured in dumpHttpRespHeaders.....", e);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
  }
  
   /**
   * Dumping Header Name and Value
   * @param httpServletRequestObj
   * @param reqResCapture
   */
  private static void getAllHeadersAndValuesForRequest(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqResCapture) {
    if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForRequest() called. Going to dump all headers for request");


    try {
      String headerValue = null;
      String headerValueForCondition = null;
      Enumeration<String> allHeaderValues = null;
      // Duplicate header names are tracked per request, so the set is cleared before the headers
      // are walked.
      NDTransactionManager.getContext().getDuplicateHdrs().clear();
      //get the HttpServletRequest.getHeaders(h) and HttpServletRequest.getHeaderNames method object
      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", new Class[]{String.class});
      Method getHeaderNames = httpServletRequestObj.getClass().getMethod("getHeaderNames");
      /*
       * headerNamesForRequest contains all the request header names
       * allHeaderValues contains the values of one request header
       */
      Enumeration headerNamesForRequest = (Enumeration) getHeaderNames.invoke(httpServletRequestObj);
      while (headerNamesForRequest.hasMoreElements()) {
        String headerName = (String) headerNamesForRequest.nextElement();
        try {
          // A ClassCastException skips this header entirely; its values are not captured.
          allHeaderValues = (Enumeration) getHeaders.invoke(httpServletRequestObj, headerName);
        } catch (ClassCastException cce) {
          //TODO: should not come here as it might mismatch the custome tag index
          continue;
        }
        // The first value is read before the remaining ones, so a header whose value enumeration
        // is empty throws NoSuchElementException and ends capture for the whole request in the
        // outer catch.
        headerValue = (String) allHeaderValues.nextElement();
        
        // The remaining values are copied to a list so tag resolution can read them, then
        // re-wrapped in an enumeration for the loop below.
        List<String> remainingHeaderValues = Collections.list(allHeaderValues);
        resolvingTagFromReqHeaders(headerName, remainingHeaderValues, headerValue);
        allHeaderValues = Collections.enumeration(remainingHeaderValues);
        if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
        // A header with more than one value is recorded on first sight; if the same name appears
        // again it is skipped, so its values are captured once.
        if(allHeaderValues.hasMoreElements()) { //If this is hit, that means this header is duplicate
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is duplicate in current request.");
          if (NDTransactionManager.getContext().getDuplicateHdrs().contains(headerName)) {
            if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is already processed for current request, hence continuing the loop for other headers");
            continue;
          } else {
            NDTransactionManager.getContext().getDuplicateHdrs().add(headerName);
          }
        }
        
        while (true) {
          // The raw value is kept before URL encoding and trimming, so condition stats see the
          // header as received.
          if (NDHttpConditionStats.getHttpMonitorEnabled()) headerValueForCondition = headerValue;
          // Length mode 0 passes 0 to encodeURL; any other mode passes the configured maximum
          // length.
          if (0 == reqResCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
          }
          
          // The business transaction sees every value, regardless of capture level.
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);
          
          //only if the capture level is 3 (complete capture), Dump the http Headers and their values...
          if (3 == reqResCapture.getCaptureLevel()) {
            // Header names always get a meta id; values get one only for names in the header set,
            // since other values are stored inline.
            int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
            //headers in the header set are stored with a meta id for the value, others with the value itself
            if (false == NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
            } else {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }
            if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);

          }
          
          // Each further value of the same header runs the loop body again, so every value gets
          // its own entry.
          if (allHeaderValues.hasMoreElements()) { //This must be a new value for the same header
          try{
            headerValue = (String) allHeaderValues.nextElement();
            if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getting next header value: " + headerValue + " for header: " + headerName);
            //loop will execute again
            continue;
          }catch(Exception ex){
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequest", "Exception occured while getting next header value for header name: " + headerName + "due to exception " + ex + ".");
        }
        }
          //no next value for this header: check for condition stats
          if (NDHttpConditionStats.getHttpMonitorEnabled() && 3 == reqResCapture.getCaptureLevel()) {
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
          }
          break;
        }
        
      }
      // Below level 3 nothing was appended, so there is no record to dump.
      if (3 > reqResCapture.getCaptureLevel()) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      // The request name/value mapping is dumped only at capture level 3.
      dumpMappingOfHdrNameIdWithValue(true);/*Only in request with 3 capture level*/
    } catch (NoSuchMethodException noSuchMethodException) {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequest", "NoSuchMethodException occured in getAllHeadersAndValuesForRequest.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequest", "Exception occured in getAllHeadersAndValuesForRequest.....", e);
    }
  }
}

package com.dorrerio.ndutils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDHttpCapture { 
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderNamesDumped = false;
  // Headers probed one by one when the response cannot list its header names
  private static final String[] allResponseHeaders = {"Cache-Control", "Connection", "Date", "Pragma",
          "Transfer-Encoding", "Accept-Ranges", "Location", "Server", "Content-Length", "Content-Type", "Expires",
          "Last-Modified", "Content-Disposition", "WL-Result"};
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
  /**
   * Stores headerValue at the slot that httpStatsCondHdrsMap assigns to headerName in the current
   * thread's context. A header with no slot in the map is ignored. Any exception is logged, not
   * thrown.
   */
  public static void saveHdrValAtConditionIndex(ConcurrentHashMap<String, Integer> httpStatsCondHdrsMap, String headerName, String headerValue) {
    try {
      Integer obj = httpStatsCondHdrsMap.get(headerName);
      if (obj == null) {
        if (ndHttpCptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveHdrValAtConditionIndex --returning as found null-means not targeted current header. headerName : " + headerName + " headerValue : " + headerValue);
        }
        return;
      } 
      int index = obj.intValue();
      // An index past the end of the per-thread value array first grows the array, so the store
      // below does not go out of bounds.
      if (index >= NDTransactionManager.getContext().getHttpStatsHdrValueArr().length)
          checkSizeHttpHdrValueForConditions(index); 
      NDTransactionManager.getContext().getHttpStatsHdrValueArr()[index] = headerValue;
      if (ndHttpCptureTraceLevel > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: setting header value = " + headerValue + " for header name = " + headerName + " at index = " + index + ".");
      } 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveHdrValAtConditionIndex", "Exception occured in saveHdrValAtConditionIndex.....", e);
    } 
  }
  /**
   * Response headers here arrive as a plain name-to-value map, so each header has one value. Each
   * header is tag-resolved, appended to the capture, and, when HTTP monitoring is on, saved for
   * condition stats before the mapping is dumped.
   */
  private static void getAllHeadersAndValuesForResponseforPlay(Map resHeaderMap, NDHttpReqRespCaptureSettings reqResCapture) {
	    if (ndHttpCptureTraceLevel > 4)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponse() called. Going to dump all headers for response"); 
	    try {
	      String headerValueForCondition = null, headerName, headerValue = null;
	      Iterator<Map.Entry<String, String>> entries = resHeaderMap.entrySet().iterator();
	      while (entries.hasNext()) {
	    	Map.Entry<String,String> entry = entries.next();
	        headerName = entry.getKey();
	        headerValue = entry.getValue();
	        
            resolvingTagFromResHeaders(headerName, null, headerValue);
	        if (NDHttpConditionStats.getHttpMonitorEnabled()) {
	        	// The raw value is kept for condition stats before anything else is done with it.
	        	headerValueForCondition = headerValue;
	        } 
	        validateAppendHeaderNameAndValue(headerName, headerValue, reqResCapture);
	        if (NDHttpConditionStats.getHttpMonitorEnabled())
	        	saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition); 
	      } 
	      dumpMappingOfHdrNameIdWithValue(false);
	    } catch (Exception e) {
	      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponseforPlay", "Exception occured in getAllHeadersAndValuesForResponse.....", e);
	    } 
	  }
  /**
   * Request header values may be a String[] or a single String; a single String is wrapped into a
   * one-element array so both shapes share the loop below.
   */
  private static void getAllHeadersAndValuesForRequestForPlay(Map reqHeaderMap, NDHttpReqRespCaptureSettings reqResCapture) throws NoSuchMethodException {
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForRequest() called. Going to dump all headers for request"); 
    try {
      String headerValueForCondition = null;
      String headerName = null;
      String headerValue = null;
      String[] values = null;
      String value = null;
      Iterator<?> entries = reqHeaderMap.entrySet().iterator();
      while (entries.hasNext()) {
        int i = 0;
        Map.Entry thisEntry = (Map.Entry)entries.next();
        if (thisEntry.getValue() instanceof String[]) {
          values = (String[])thisEntry.getValue();
          headerName = (String)thisEntry.getKey();
          NDTransactionManager.getContext().getDuplicateHdrs().clear();
          // Only the first value is used for tag resolution and tracing; the do-while below walks
          // all values.
          headerValue = values[i];
        } else if (thisEntry.getValue() instanceof String) {
          value = (String)thisEntry.getValue();
          values = new String[] { value };
          headerName = (String)thisEntry.getKey();
          NDTransactionManager.getContext().getDuplicateHdrs().clear();
          headerValue = values[i];
        } 
        if (ndHttpCptureTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue); 
        // A name with more than one value is recorded in the duplicate set, and a name already in
        // the set is skipped for this request.
        if (values.length > 1) {
          if (ndHttpCptureTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is duplicate in current request."); 
          if (NDTransactionManager.getContext().getDuplicateHdrs().contains(headerName)) {
            if (ndHttpCptureTraceLevel > 4)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is already processed for current request, hence continuing the loop for other headers"); 
            continue;
          } 
          NDTransactionManager.getContext().getDuplicateHdrs().add(headerName);
        } 
       resolvingTagFromReqHeaders(headerName, null, headerValue);
        do {
          // The condition value is copied before encodeURL rewrites headerValue, so condition
          // stats see the unencoded text. For a multi-valued header, the last value wins.
          if (NDHttpConditionStats.getHttpMonitorEnabled()) {
              headerValueForCondition = headerValue;	
          }
          // Length mode 0 passes 0 as the max length to encodeURL; any other mode passes the
          // configured maximum.
          if (0 == reqResCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
          } 
          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
          // Headers in the configured set have their value replaced by a meta-record id. Other
          // headers carry the encoded value inline.
          if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
        	  appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
          } else {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
          }
          if (ndHttpCptureTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);
          } 
          // The loop ends after the last value; for example, with 3 values, i runs 0, 1, 2 and
          // then breaks.
          if (i + 1 == values.length)
            break; 
          try {
            headerValue = values[++i];
            if (ndHttpCptureTraceLevel > 4) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getting next header value: " + headerValue + " for header: " + headerName);
            } 
          } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay", "Exception occured while getting next header value for header name: " + headerName + "due to exception " + ex + ".");
            break;
          } 
        } while (i < values.length);
        if (NDHttpConditionStats.getHttpMonitorEnabled())
        	saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition); 
      }
      // true marks this dump as the request side; the response paths pass false.
      dumpMappingOfHdrNameIdWithValue(true);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay", "Exception occured in getAllHeadersAndValuesForRequest.....", e);
    } 
  }
  /**
   * This variant takes headers as a name-to-List map. Unlike the array version, tag resolution
   * runs before the duplicate check, using the first list element.
   */
  private static void getAllHeadersAndValuesForRequestForPlay2_6(Map reqHeaderMap, NDHttpReqRespCaptureSettings reqResCapture) throws NoSuchMethodException {
	if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForRequestForPlay2_6() called. Going to dump all headers for request"); 
	try {
	  String headerValueForCondition = null;
	  String headerName, headerValue = null;
	  List<String> values = null;
	  Iterator<Map.Entry<String, List<String>>> entries = reqHeaderMap.entrySet().iterator();
	  while (entries.hasNext()) {
	    int i = 0;
	    Map.Entry<String, List<String>> thisEntry = entries.next();
	    values = thisEntry.getValue();
	    headerName = thisEntry.getKey();

	    NDTransactionManager.getContext().getDuplicateHdrs().clear();
	    // values.get(0) assumes every header maps to a non-empty list; an empty list throws, and
	    // the outer catch ends processing of all remaining headers.
	    headerValue = values.get(i);
	    resolvingTagFromReqHeaders(headerName, null, headerValue);

	    if (ndHttpCptureTraceLevel > 4)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue); 
	    if (values.size() > 1) {
	      if (ndHttpCptureTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is duplicate in current request."); 
	      if (NDTransactionManager.getContext().getDuplicateHdrs().contains(headerName)) {
	        if (ndHttpCptureTraceLevel > 4)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is already processed for current request, hence continuing the loop for other headers"); 
            continue;
	      } 
	      NDTransactionManager.getContext().getDuplicateHdrs().add(headerName);
	    } 
	    do {
	      if (NDHttpConditionStats.getHttpMonitorEnabled())
	        headerValueForCondition = headerValue;
	      if (0 == reqResCapture.getHdrValueLengthMode()) {
	        headerValue = encodeURL(headerValue, 0);
	      } else {
	        headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
	      } 
          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
          if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
        	  appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
          } else {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
          }
	      if (ndHttpCptureTraceLevel > 4) {
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);
	      } 
	       if (i + 1 == values.size())
           break;
	        try {
	         headerValue = values.get(++i);
	         if (ndHttpCptureTraceLevel > 4) {
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getting next header value: " + headerValue + " for header: " + headerName);
	         }
	      } catch (Exception ex) {
	    	// Errors in this variant are logged only when the BCI error log is enabled.
	    	if(NDSys.getEnableBCIErrorlog() > 0){
	            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay2_6", "Exception occured while getting next header value for header name: " + headerName + "due to exception " + ex + ".");
            } 
	        break;
	      } 
	    } while (i < values.size());

	    if (NDHttpConditionStats.getHttpMonitorEnabled())
	    	saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition); 
	  }
	   dumpMappingOfHdrNameIdWithValue(true);
	}catch (Exception e) {
	  if(NDSys.getEnableBCIErrorlog() > 0){
	    NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay2_6", "Exception occured in getAllHeadersAndValuesForRequest from play 2.6.....", e);
	  }
	}
  }
  /**
   * The response object is reached through reflection, so any object with Servlet-style
   * getHeaders/getHeaderNames/getHeader methods works. Each method is looked up independently, and
   * a missing one just leaves its handle null.
   */
  private static void getAllHeadersAndValuesForResponse(Object httpServletResponseObj, NDHttpReqRespCaptureSettings reqResCapture) {
	    if (ndHttpCptureTraceLevel > 4)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponse() called. Going to dump all headers for response"); 
	    try {
	      String headerValue = null;
	      Collection<String> headerValues = null;
	      Collection<String> headerNames = null;
	      Method getHeaders = null;
	      Method getHeaderNames = null;
	      Method getHeader = null;
	      try {
	        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", new Class[] { String.class });
	      } catch (NoSuchMethodException nse) {
	        // The flag limits this error to one log per JVM unless the trace level is above 3;
	        // later calls on responses without the method stay silent.
	        if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeadersDumped) {
	          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse);
	          isNoSuchMethodExceptionGetHeadersDumped = true;
	        } 
	      } 
	      try {
	        getHeaderNames = httpServletResponseObj.getClass().getMethod("getHeaderNames");
	      } catch (NoSuchMethodException nse) {
	        if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeaderNamesDumped) {
	          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaderNames API is not found", nse);
	          isNoSuchMethodExceptionGetHeaderNamesDumped = true;
	        } 
	      } 
	      try {
	        getHeader = httpServletResponseObj.getClass().getMethod("getHeader", new Class[] { String.class });
	      } catch (NoSuchMethodException nse) {
	        if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeaderDumped) {
	          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeader API is not found", nse);
	          isNoSuchMethodExceptionGetHeaderDumped = true;
	        } 
	      } 
	      if (getHeaderNames != null) {
	        try {
	          // If the invoke fails, headerNames stays null and the fixed-list probing below is
	          // used instead.
	          headerNames = (Collection<String>)getHeaderNames.invoke(httpServletResponseObj, new Object[0]);
	          if (ndHttpCptureTraceLevel > 4)
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponse()- header names fetched successfully - " + headerNames + ", " + headerNames.toString()); 
	        } catch (Exception e) {
	          if (ndHttpCptureTraceLevel > 3)
	            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "invoke getHeaderNames for response failed", e); 
	        } 
	      } 

	      // With no header names available, only the fixed list in allResponseHeaders is probed,
	      // so any other header the response carries is not captured on this path.
	      if (headerNames == null) {
	        for (int i = 0; i < allResponseHeaders.length; i++) {
	          String headerName = allResponseHeaders[i];

	          try {
	            // getHeaders is preferred because it returns every value of a repeated header;
	            // getHeader yields only one value per name.
	            if (null != getHeaders) {
	              headerValues = (Collection<String>)getHeaders.invoke(httpServletResponseObj, new Object[] { headerName });
	            } else if (null != getHeader) {
	              headerValue = (String)getHeader.invoke(httpServletResponseObj, new Object[] { headerName });
	            } else {
	              if (ndHttpCptureTraceLevel > 3) {
	                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getALLHeadersAndValuesForResponse - cannot capture response headers. Servlet API doesn't support it");
	              }
	              // With neither lookup method present, no header can be read, so the loop stops
	              // instead of trying the remaining names.
	              break;
	            } 
	          } catch (ClassCastException cce) {
	            if (ndHttpCptureTraceLevel > 4)
	              NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "class cast exception while getting header value", cce); 
	            continue;
	          } 
	          resolvingTagFromResHeaders(headerName, headerValues, headerValue);
	          dumpResponseHeaderValues(headerValues, headerValue, headerName, reqResCapture);
	        } 
	      } else {
	        Iterator<String> itr = headerNames.iterator();
	        while (itr.hasNext()) {
	          String headerName = itr.next();
	          if (ndHttpCptureTraceLevel > 2)
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeaderAndValuesForResponse headerName - " + headerName); 
	          try {
	            if (null != getHeaders) {
	              headerValues = (Collection<String>)getHeaders.invoke(httpServletResponseObj, new Object[] { headerName });
	            } else if (null != getHeader) {
	              headerValue = (String)getHeader.invoke(httpServletResponseObj, new Object[] { headerName });
	            } else {
	              if (ndHttpCptureTraceLevel > 3) {
	                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getALLHeadersAndValuesForResponse - cannot capture response headers. Servlet API doesn't support it");
	              }
	              break;
	            } 
	          } catch (ClassCastException cce) {
	            if (ndHttpCptureTraceLevel > 4)
	              NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "class cast exception while getting header value", cce); 
	            continue;
	          } 
	          resolvingTagFromResHeaders(headerName, headerValues, headerValue);
	          dumpResponseHeaderValues(headerValues, headerValue, headerName, reqResCapture);
	        } 
	      } 
	      // At capture level 1 the header name/value mapping is not dumped; the per-header work
	      // above has already run.
	      if (1 == reqResCapture.getCaptureLevel()) {
	        if (ndHttpCptureTraceLevel > 1)
	          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1."); 
	        return;
	      } 
	      dumpMappingOfHdrNameIdWithValue(false);
	    } catch (Exception e) {
	      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "Exception occured in getAllHeadersAndValuesForResponse.....", e);
	    } 
	  }
}

package com.dorrerio.ndutils;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Dumps and saves HTTP request and response header values for play and condition statistics.
 */
public class NDHttpCapture {
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderDumped = false;
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();

  /**
   * Dumps the play request headers and evaluates the http condition stats for the request.
   * @param startTime
   * @param uri
   * @param queryParam
   * @param reqHeaderMap
   * @param method
   */
  public static void dumpHttpRequestForPlay(long startTime, String uri, String queryParam, Map reqHeaderMap, String method) {
    try {
      // Skip the record when the thread local test run number does not match the current test run number
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http request record, "
                  + "as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        }
        return;
      }
      // Only the outermost service call, depth 1, dumps the request; nested dispatches on the same
      // thread return here so a flowpath is not recorded twice.
      if (NDSys.getThreadLocalServiceMethodDepth() != 1) {
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping http request record as it "
                  + "service depth is not 1. " + "flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
        }
        return;
      }
      // Category 10 is the default when no BT object is attached. Below, a non-10 category is one
      // of the conditions that lets request headers be captured on a flowpath not logged in full.
      byte category = 10;
      if (null != NDTransactionManager.getContext().getBTObj()) {
        category =  NDTransactionManager.getContext().getBTObj().getbtcategory();
      }
      // A zero start time means the request was not timed, so nothing is dumped.
      if (startTime == 0) {
        return;
      }

      if (ndHttpCptureTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId());
      }

      NDHttpReqRespCaptureSettings reqCapture = null;
     
      // The per-thread header value slots are cleared before any capture, so condition evaluation
      // cannot see values left by the previous request on this thread.
      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        for (int i = 0; i < NDTransactionManager.getContext().getHttpStatsHdrValueArr().length; i++) {
          NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i] = null;
        }
      }
      
      // On a fully logged flowpath, capture depends only on the full-flowpath capture level being
      // above 0. Otherwise the flowpath must also be level-one and either non-default category,
      // already forced by the first tier, or running with no transaction discarded.
      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
           reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      } else {
        if(NDSys.isLogLevelOneFpMethod()) {
        if (reqCapture == null && (category != 10 || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) && NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
             reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
          }
        }
      }
      // Headers are written to the flowpath only at capture level 3; lower positive levels enable
      // the setting but dump nothing here.
      if(reqCapture != null && 3 == reqCapture.getCaptureLevel()){
        dumpHttpReqHeadersForPlay(method, reqHeaderMap, reqCapture);
      }
      if (ndHttpCptureTraceLevel > 1) {   
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSettings.ndCookieSettings.isCookieMonEnabled : "
                    + NDSettings.ndCookieSettings.isCookieMonEnabled());
            }

      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        if(NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0) {
          saveRequestHttpHdrValueForConditonsForPlay(reqHeaderMap);                          
        }        
      }      
      
      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        // The name/value id buffer is emptied just before evaluation, so afterwards it holds only
        // the mappings produced by this request.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        NDHttpConditionStats.evaluateConditionAndUpdateCount(NDTransactionManager.getContext().getHttpStatsHdrValueArr(), Thread.currentThread().getId());
      }
      
      // Length above 1 is the threshold for having something to dump; the buffer is cleared after
      // dumping so the next request starts empty.
      if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 1  && NDTransactionManager.getContext().isLogHttpConditionFlowpath()) {
        dumpMappingOfHdrNameIdWithValue(true);
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
   
    } catch (Exception e) {
      // All failures are swallowed so request processing in the host application continues; they
      // are logged only when BCI error logging is on.
      if(NDSys.getEnableBCIErrorlog()> 0)NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture","dumpHttpRequestForPlay", "Exception in capturing play request headers - ", e);
    }
  }
  
  /**
   * Dumps the play 2.6 request headers and evaluates the http condition stats for the request.
   * @param startTime
   * @param uri
   * @param queryParam
   * @param reqHeaderMap
   * @param method
   */
  public static void dumpHttpRequestForPlay2_6(long startTime, String uri, String queryParam, Map reqHeaderMap, String method) {
    try {
      // Skip the record when the thread local test run number does not match the current test run number
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http request record, "
                  + "as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        }
        return;
      }
      if (NDSys.getThreadLocalServiceMethodDepth() != 1) {
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping http request record as it "
                  + "service depth is not 1. " + "flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
        }
        return;
      }
      byte category = 10;
      if (null != NDTransactionManager.getContext().getBTObj()) {
        category =  NDTransactionManager.getContext().getBTObj().getbtcategory();
      }
      // Same guard as the Play entry point: no start time, no dump.
      if (startTime == 0) {
        return;
      }

      if (ndHttpCptureTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId());
      }

      NDHttpReqRespCaptureSettings reqCapture = null;
     
      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        for (int i = 0; i < NDTransactionManager.getContext().getHttpStatsHdrValueArr().length; i++) {
          NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i] = null;
        }
      }
      
      // Same capture-level decision as the Play entry point; only the header dump and the
      // header-save helpers differ, which handle Play 2.6 maps of header name to List of values.
      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
           reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      } else {	  
        if(NDSys.isLogLevelOneFpMethod()) {
        if (reqCapture == null && (category != 10 || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) && NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
           reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      }
      }
      if(reqCapture != null && 3 == reqCapture.getCaptureLevel()){
        dumpHttpReqHeadersForPlay2_6(method, reqHeaderMap, reqCapture);
      }
      if (ndHttpCptureTraceLevel > 1) {   
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSettings.ndCookieSettings.isCookieMonEnabled : "
                    + NDSettings.ndCookieSettings.isCookieMonEnabled());
            }

      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        if(NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0) {
          saveRequestHttpHdrValueForConditonsForPlay2_6(reqHeaderMap);                          
        }        
      }      
      
      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        NDHttpConditionStats.evaluateConditionAndUpdateCount(NDTransactionManager.getContext().getHttpStatsHdrValueArr(), Thread.currentThread().getId());
      }
      
      if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 1  && NDTransactionManager.getContext().isLogHttpConditionFlowpath()) {
        dumpMappingOfHdrNameIdWithValue(true);
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
   
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog()>0)NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture","dumpHttpRequestForPlay2_6", "Exception in capturing play request headers from 2.6 version - ", e);
    }
  }

  /**
   * Builds a "name:value" string from the response map but never emits or stores it; entries are
   * joined with no separator, so an empty map gives an empty string.
   */
  public static void dumpHttpResponseForPlay(Map map) {
    StringBuilder str = new StringBuilder();
    String values;
    
    Set set = map.entrySet();
    Iterator<Map.Entry<String, String>> entries = set.iterator();
    while (entries.hasNext()) {
      Map.Entry<String, String> entry = entries.next();
      values = entry.getValue();
      str.append(entry.getKey());
      str.append(":");
      str.append(values);
    }
  }

  public static void dumpHttpResponseStatusCodeForPlay(int statusCode) {
     // The status code is kept per thread by the flowpath generator for later use with this
     // request's flowpath.
     NDFlowpathGenerator.setTloclStatusCode(statusCode);
  }
  
  
  /**
   * API is to save the request http header value for a particular condition defined in setting under type=httpheadercapture
   * @param httpServletRequestObj
   */
  private static void saveRequestHttpHdrValueForConditons(Object httpServletRequestObj)
  {
    try {
      String headerName, headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs +
          " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());

      // Reflection is used because the request is passed in as a plain Object; if
      // getHeaders(String) is missing, the NoSuchMethodException is logged once, or on every call
      // when the trace level is above 5.
      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", String.class);
      
      for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++) {
        headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;
        try {
          // An invoke that returns something other than an Enumeration skips this header. A null
          // Enumeration would throw in the loop below and end the whole method through the outer
          // catch.
          allHeaderValues = (Enumeration) getHeaders.invoke(httpServletRequestObj, headerName);
        }
        catch (ClassCastException cce)
        {
          continue; // if the type of the value is other than string which is not expected
        }
        while (allHeaderValues.hasMoreElements())
        {
          headerValue = allHeaderValues.nextElement();
          // Stops at the first non-null value, so only one value per header is saved; if every
          // value is null, nothing is saved for that header.
          if (headerValue != null)
            break; // header value is found, go out of the loop
          if (ndHttpCptureTraceLevel > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
        }
        if (null != headerValue) //header value
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValue);
      }
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      // The shared flag means only the first missing-method error is logged at normal trace
      // levels. The response path uses the same flag, so an earlier request-side log also silences
      // it.
      if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveRequestHttpHdrValueForConditons", "NoSuchMethodException occured in saveRequestHttpHdrValueForConditons.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveRequestHttpHdrValueForConditons", "Exception occured in saveRequestHttpHdrValueForConditons.....", e);
    }
  }

  /**
   * API is to save the request http header value for a particular condition defined in setting under type=httpheadercapture for play
   * @param reqHeaderMap
   */
  private static void saveRequestHttpHdrValueForConditonsForPlay(Map reqHeaderMap) {
    try {
      String headerName, headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs +
          " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());

      // Every configured header scans the full map, so the cost is configured headers times map
      // entries per request.
      for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++) {
        headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;
        Set reqSet = reqHeaderMap.entrySet();
        Iterator<Map.Entry<String, String[]>> reqIterator = reqSet.iterator();
        while (reqIterator.hasNext()) {
          int j = 0;
          Map.Entry<String, String[]> reqEntry = reqIterator.next();
          String headerName1 = reqEntry.getKey();
          // The header name is matched case-sensitively against the map key, so a configured name
          // that differs only in case from the incoming key is not captured.
          if (Objects.equals(headerName, headerName1)) {
            String[] values = (String[])reqEntry.getValue();
            // A null value array skips only this entry; the scan goes on over the remaining
            // entries of the map.
            if(values == null) {
              continue;
            }
            // j is reset for each entry, and this loop keeps the first non-null value. headerValue
            // is not cleared between entries, so a second matching key whose values are all null
            // would save the earlier value again.
            while (j < values.length) {
              headerValue = values[j];
              if (headerValue != null)
                break; // header value is found, go out of the loop
              if (ndHttpCptureTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
              j++;
            }
            if (null != headerValue) //header value
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValue);

          }
        }
      }
    } catch (Exception e) {
      // The error log names saveRequestHttpHdrValueForConditons, so Play failures look like
      // servlet-path failures in the log.
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveRequestHttpHdrValueForConditons", "Exception occured in saveRequestHttpHdrValueForConditons.....", e);
    }
  }
  
  
  /**
   * API is to save the request http header value for a particular condition defined in setting under type=httpheadercapture for play
   * @param reqHeaderMap
   */
  private static void saveRequestHttpHdrValueForConditonsForPlay2_6(Map reqHeaderMap) {
    try {
      String headerName, headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs +
          " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());

      for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++) {
        headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;
        Set reqSet = reqHeaderMap.entrySet();
        Iterator<Map.Entry<String, List<String>>> reqIterator = reqSet.iterator();
           while (reqIterator.hasNext()) {
             int j = 0;
            Map.Entry<String, List<String>> reqEntry = reqIterator.next();
             String headerName1 = reqEntry.getKey();
             // Same case-sensitive match as the Play variant, but values arrive as a List per
             // header instead of a String array.
             if (Objects.equals(headerName, headerName1)) {
              List<String> values = (List<String>)reqEntry.getValue();
             if(values == null) {
                continue;
              }
            while (j < values.size()) {
                headerValue = (String)values.get(j);
                if (headerValue != null)
                  break; // header value is found, go out of the loop
                if (ndHttpCptureTraceLevel > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
                j++;
              }
              if (null != headerValue) //header value
                saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValue);

             }
           }
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog()>0)NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveRequestHttpHdrValueForConditonsForPlay2_6", "Exception occured in saveRequestHttpHdrValueForConditons from play 2.6.....", e);
    }
  }


  /**
   * API is to save the response http header value for a particular condition defined in setting under type=httpheadercapture
   * @param httpServletResponseObj
   */
  private static void saveResponseHttpHdrValueForConditons(Object httpServletResponseObj)
  {
    try {
      String headerName, headerValue = null;
      Collection<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Response conditionList=" + NDHttpConditionStats.httpStatsToCaptureRespHders +
          " size=" + NDHttpConditionStats.httpStatsToCaptureRespHders.size());

      Method getHeaders = null;
      Method getHeader = null;
      
      try {
        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);
      }
      catch (NoSuchMethodException nse)
      {
        // Here a missing getHeaders is not fatal; the code falls back to getHeader below, which
        // gives a single value per header.
        if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeadersDumped) {
          NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesforResponse" ,"getHeaders API is not found", nse);
          isNoSuchMethodExceptionGetHeadersDumped = true;
        }
      }
      try {
        getHeader = httpServletResponseObj.getClass().getMethod("getHeader", String.class);
      }
      catch (NoSuchMethodException nse)
      {
        if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeaderDumped) {
          NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesforResponse" ,"getHeader API is not found", nse);
          isNoSuchMethodExceptionGetHeaderDumped = true;
        }
      }
      
      for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureRespHders.size(); i++) {
        headerName = NDHttpConditionStats.httpStatsToCaptureRespHders.get(i);
        headerValue = null;
        allHeaderValues = null;
        try {
            // getHeaders is preferred over getHeader when both exist. If neither exists, the
            // method returns before any configured response header is saved.
            if (null != getHeaders)
              allHeaderValues = (Collection) getHeaders.invoke(httpServletResponseObj, headerName);
            else if (null != getHeader)
              headerValue = (String) getHeader.invoke(httpServletResponseObj, headerName);
            else {
                if (ndHttpCptureTraceLevel > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForResponse - cannot capture response headers. Servlet API doesn't support it");
              // Returning inside the loop stops every remaining configured header too, though the
              // same outcome would hold for each.
              return;
            }
        }
        catch (ClassCastException cce)
        {
          // A ClassCastException, from getHeaders not returning a Collection or getHeader not
          // returning a String, skips only this header.
          continue; // if the type of the value is other than string
        }
        if (null != allHeaderValues)
        {
          Iterator<String> itr = allHeaderValues.iterator();
          while (itr.hasNext())
          {
            // This loop never breaks, so headerValue ends as the last element the collection
            // yields, null included, and an earlier non-null value is replaced by it.
            headerValue = itr.next();
            if (headerValue == null && ndHttpCptureTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            else
              continue;
          }
        }
        // When the getHeader fallback is used, the single value is saved directly; when the
        // collection was empty, headerValue stays null and nothing is saved.
        if (null != headerValue)
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValue);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveResponseHttpHdrValueForConditons", "Exception occured in saveResponseHttpHdrValueForConditons.....",e);
    }
  }

}

package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDReqHeaderDataBT;
import com.dorrerio.ndutils.bt.NDRespHeaderDataBT;
import com.dorrerio.ndutils.cookie.NDCookieStats;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.session.NDCustomDataHeader;
import com.dorrerio.ndutils.session.NDSessionCapture;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDHttpCapture
{
  /**
   * Process-wide dictionary from a header name or value string to the id announced for it in a 6
   * record. New entries are made only inside the synchronized getIDAndDumpHttpMetaRecord, and
   * dumpCachedHTTPHeadersRecord replays every entry. Nothing in this class removes entries, so the
   * map grows with every distinct name, and every distinct value of a name in the configured
   * header set, that is interned.
   */
  public static ConcurrentHashMap<String, Integer> headerNameValueMap = new ConcurrentHashMap<String, Integer>(25);
  /**
   * Last id handed out. createHeaderNameValueMap pre-increments it, so the first interned string
   * gets 1 and this class never assigns 0.
   */
  private static int httpHeaderNameOrValueId = 0;
  private static long uriID = 0;
  /**
   * One-shot flags that make a missing reflective method get logged only once; a higher trace
   * level logs it every time. The getHeaders flag is shared by the request and response paths, so
   * the first missing getHeaders anywhere quiets the later reports from the other methods.
   */
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderNamesDumped = false;
 
  /**
   * Prepended to names passed to handleConditionMonitorReqForMetadata. For example "JSESSIONID" is
   * interned as "$JSESSIONID", so it gets an id separate from a request header spelled the same
   * way.
   */
  private static final String PREFIX_COOKIE_HEADER = "$";
  // Fallback header names used when the response object cannot list its header names
  private static final String[] allResponseHeaders = {"Cache-Control","Connection","Date","Pragma","Transfer-Encoding",
                                                       "Accept-Ranges","Location","Server","Content-Length","Content-Type","Expires",
                                                       "Last-Modified","Content-Disposition","WL-Result"};
  

  
  /**
   * Read once when the class initializes. Because it is public and non-final, other code can
   * reassign it, and every trace check in this class reads this field rather than the live
   * setting. Thresholds grade detail: above 1 for flow decisions, above 3 for condition values,
   * above 4 for per-header steps and record contents.
   */
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
  
  /**
   * Re-emits a 6 record for every interned string, so a consumer can rebuild the id dictionary.
   * Iteration over the ConcurrentHashMap is weakly consistent, so ids added while the replay runs
   * may or may not be included.
   */
  static void dumpCachedHTTPHeadersRecord()
  {
    Iterator i = headerNameValueMap.entrySet().iterator();
    while (i.hasNext()) 
    {
      Map.Entry me = (Map.Entry) i.next();
      dumpHTTPMetaRecord(String.valueOf(me.getKey()), (Integer) me.getValue());
    }
    return;     
  }

  /**
   * Builds "6,<name>,<id>\n" and copies it char by char into the thread's byte array, narrowing
   * each char to its low byte before dispatch. Unlike getIDAndDumpHttpMetaRecord, it assigns no
   * id; it only writes out a pair that already exists.
   */
  private static void dumpHTTPMetaRecord(String HeaderName, int HeaderNameId)
  {
    try
    {
      // The builder is reset first because the other record writers in this class reuse the same
      // NDSys.methodRecord builder.
      StringBuilder sb = NDSys.methodRecord.get();
      sb.setLength(0);
      sb.append("6").append(",").append(HeaderName).append(',').append(HeaderNameId).append("\n");
      int len = sb.length();

      if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Dumping HTTPMetaRecord: " + sb.toString());

      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      for (int i = 0; i < len; i++)
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      NDDataDispatcher.dumpData(byteRecord, count);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHTTPMetaRecord", "Exception occured in dumpHTTPMetaRecord.....", e);
    }
  }

  /**
   * Main request capture hook. It returns early when the thread's test run number differs from the
   * current one, when the service method depth is not 1, or when startTime is 0. After choosing
   * capture settings it writes headers, cookies, condition values and session or custom data, and
   * each step flushes its own buffer. Any Exception is logged here and not thrown to the caller.
   */
  public static void dumpHttpRequest(long startTime, String uri, String queryParam, Object httpServletRequest) 
  {
   	  try 
   	  {
    			  if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) 
    					  {
    						  if(ndHttpCptureTraceLevel > 1)
    						    NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" +
    								                          NDSys.getTrxId() + " currentTestrun number=" +  NDSys.getCurrentTestRun() + " localTestrun="+ NDSys.getThreadLocalTestRunNumber());
    				  				return;
    					  }
    
    		  // Depth 1 is the outermost service method on this thread. Nested dispatches arrive
    		  // at depth 2 or more and are ignored, so a request produces one set of records.
    		  if(NDSys.getThreadLocalServiceMethodDepth() != 1)
    					  {
    						  if(NDSys.getBCITrace() > 1)
    						     NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning without dumping http request record as it service depth is not 1. flowpathID=" 
    		    	                                     + NDSys.getTrxId() + " url: " + NDFlowpathGenerator.tlURL.get() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
    		    	
                  return;
    					  }
    		  
    		  // A start time of 0 means no timestamp was captured for this request
    		  if(startTime == 0) return;
    
    	    // Category 10 is the default when no BT object is bound to the thread; otherwise the
    	    // BT's own category is used. A value other than 10 lets a level-one flowpath use the
    	    // full-flowpath settings below.
    	    byte category = 10;
    	    if(null != NDSys.tlBTObj.get())
    	    {
    	      category = NDSys.tlBTObj.get().getbtcategory();
    	    }
    
    	    if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId());
      
          NDHttpReqRespCaptureSettings reqCapture = null;
          // Clears the per-thread condition value slots, so a value saved for the previous request
          // on this thread cannot be evaluated again for this one.
          if(NDHttpConditionStats.getHttpMonitorEnabled())
            for(int i = 0; i < tlHttpStatsHdrValueArr.get().length; i++)
              tlHttpStatsHdrValueArr.get()[i] = null;
    
          // On a complete-flowpath thread the full settings are used only when their capture level
          // is above 0; otherwise nothing is captured. A level-one method uses the full settings
          // when the category is not 10, the first-tier flowpath is already forced, or no
          // transaction may be discarded. Otherwise, or when the full level is 0, it falls back to
          // the level-one settings if their level is above 0. Example: category 10, not forced,
          // discarding allowed and L1 level 2 give the L1 settings.
          if (NDSys.getThreadLocalLogCompleteFlowPath())
    	    {
    	      if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
            {
    	        reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
            }
          }
          else if (NDSys.isLogLevelOneFpMethod()) 
    	    {
            if (null == reqCapture && (category != 10 || NDSys.checkFpIsAlreadyForced(NDSys.tlFirstTierFPID.get()) ||NDBTMonitor.isNotToDisacrdAnyTransaction()) &&
                NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
            {
              reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
            }
    	    
            if (null == reqCapture && NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getCaptureLevel() > 0)
            {
              reqCapture = NDSettings.ndHttpCaptureSettings.getReqL1FPSettings();
            }
          }
      
    	    // The shared per-thread pair buffer is emptied so that entries left by an earlier
    	    // request or an aborted flush are not prefixed onto this request's 12 record.
    	    headerNameValueId.get().setLength(0);
    
    	    // Headers are read at capture level 3, or at any level when BT rules take their name
    	    // from a request header. In the second case the helpers still feed BT creation, but
    	    // they append to the record buffer only at level 3.
    	    if(null != reqCapture && (3 == reqCapture.getCaptureLevel() || NDBTRuleExecutor.isBTfromRequestHeader == true))
    	    {
    	      dumpHttpReqHeaders(httpServletRequest,reqCapture);
    	    }
    
    	    if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDSettings.ndCookieSettings.isCookieMonEnabled : " + NDSettings.ndCookieSettings.isCookieMonEnabled());
    	    if(NDSettings.ndCookieSettings.isCookieMonEnabled())
    	    {   
    	      NDCookieStats.handleCapturedCookies(httpServletRequest);
    	    }
    	    
    	    // Only headers named by condition definitions are looked up, and only when at least
    	    // one such header exists.
    	    if (NDHttpConditionStats.getHttpMonitorEnabled() && NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0)
    	      saveRequestHttpHdrValueForConditons(httpServletRequest);
        
    	    if(NDHttpConditionStats.getHttpMonitorEnabled())
    	    {
    	      // The buffer is emptied before evaluation, so anything found in it by the check
    	      // below was appended after this point.
    	      headerNameValueId.get().setLength(0);
            NDHttpConditionStats.evaluateConditionAndUpdateCount(tlHttpStatsHdrValueArr.get(), Thread.currentThread().getId());
    	    }   
    	    
    	    // A length above 1 means at least one real entry plus its separator. The 12 record is
    	    // written only when the thread-local flag asks for condition flowpaths to be logged.
    	    if(headerNameValueId.get().length() > 1 && NDSys.tlLogHttpConditionFlowpath.get())
    	    {
    	      dumpMappingOfHdrNameIdWithValue(true);
    	      headerNameValueId.get().setLength(0);
    	    }
    	    
    		// Whatever the session handler appends to headerNameValueId is flushed as an 18
    		// record. Whatever lands in headerNameValueId2Specific goes out through dump17Record.
    		// Each flush is followed by a clear, so the next step starts with empty buffers.
    		if(NDSettings.ndSessionSettings.isSessionAttrCapturingEnabled())
    		{
    			headerNameValueId.get().setLength(0);
    			NDSessionCapture.handleCapturedSessionAttributes(httpServletRequest);	
    			if (headerNameValueId.get().length() > 0) 
                {
                    dump18Record();
                    headerNameValueId.get().setLength(0);
                }
                if(headerNameValueId2Specific.get().length() > 0)
                {
                    dump17Record();
                    headerNameValueId2Specific.get().setLength(0);
                }
    		}

    		// After custom header capture only the typed buffer is checked and flushed. The
    		// request-parameter step below does the same, using the raw query string.
    		if(NDSettings.ndSessionSettings.isCustomHeaderCapturing())
    		{
    			NDCustomDataHeader.handleCapturedHttpHeaders(httpServletRequest);	
    		    if(headerNameValueId2Specific.get().length() > 0)
                {
                    dump17Record();
                    headerNameValueId2Specific.get().setLength(0);
                }
    		}

    		if(NDSettings.ndSessionSettings.isCustomReqParameterCapturing())
    		{
    		  NDCustomDataHeader.handleCapturedHttpReqParameter(queryParam);
                if(headerNameValueId2Specific.get().length() > 0)
                {
                    dump17Record();
                    headerNameValueId2Specific.get().setLength(0);
                }
    		}
    
                }
        catch (Exception e) 
        {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpRequest", "Error in dumpHttpRequest", e);
        }
  }

  /**
   * Variant for requests that end in an unhandled exception. The guards match dumpHttpRequest
   * except that startTime is not checked, and the default category is 13 instead of 10. It stops
   * after saving condition values, with no condition evaluation and no session or custom-data
   * capture. Because 13 differs from 10, a level-one flowpath without a BT object still takes the
   * full-flowpath settings when their level is above 0.
   */
  public static void dumpHttpRequestInUnhandledExcCase(String uri, String queryParam, Object httpServletRequest)
  {
    try
    {
      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
      {
        if(ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" +
              NDSys.getTrxId() + " currentTestrun number=" +  NDSys.getCurrentTestRun() + " localTestrun="+ NDSys.getThreadLocalTestRunNumber());
        return;
      }
      if(NDSys.getThreadLocalServiceMethodDepth() != 1)
      {
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning without dumping http request record as it service depth is not 1. flowpathID="
                           + NDSys.getTrxId() + " url: " + NDFlowpathGenerator.tlURL.get() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
        return;
      }
      if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId());
      byte category = 13;
      if(null != NDSys.tlBTObj.get())
      {
        category = NDSys.tlBTObj.get().getbtcategory();
      }
      NDHttpReqRespCaptureSettings reqCapture = null;
      if(NDHttpConditionStats.getHttpMonitorEnabled())
        for(int i = 0; i < tlHttpStatsHdrValueArr.get().length; i++)
          tlHttpStatsHdrValueArr.get()[i] = null;

      if (NDSys.getThreadLocalLogCompleteFlowPath())
      {   
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
        {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      }
      else if (NDSys.isLogLevelOneFpMethod()) 
      {
        if (null == reqCapture && (category != 10 || NDSys.checkFpIsAlreadyForced(NDSys.tlFirstTierFPID.get()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) &&
          NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
        {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }

        if (null == reqCapture && NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getCaptureLevel() > 0)
        {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqL1FPSettings();
        }
      }

      if(null != reqCapture && (3 == reqCapture.getCaptureLevel() || NDBTRuleExecutor.isBTfromRequestHeader == true))
      {
        dumpHttpReqHeaders(httpServletRequest,reqCapture);
      }

      if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDSettings.ndCookieSettings.isCookieMonEnabled : " + NDSettings.ndCookieSettings.isCookieMonEnabled());
      if(NDSettings.ndCookieSettings.isCookieMonEnabled())
      {
        NDCookieStats.handleCapturedCookies(httpServletRequest);
      }
      if (NDHttpConditionStats.getHttpMonitorEnabled() && NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0)
        saveRequestHttpHdrValueForConditons(httpServletRequest);
      }
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpRequestInUnhandledExcCase", "Error in dumpHttpRequest", e);
    }
  }

  /*
  Captures HTTP request header info in play mode.
  Parameters:
  1. startTime
  2. uri
  3. queryParam
  4. reqHeaderMap -- header name to array of values
  5. method -- HTTP method
   */
  public static void dumpHttpRequestForPlay(long startTime, String uri, String queryParam, Map reqHeaderMap, String method)
  {
    // Play-mode request capture from a map of header name to String array, with the HTTP method
    // passed in. Guards and category choice match dumpHttpRequest. A level-one flowpath never
    // falls back to the level-one settings, and headers are dumped only when the capture level is
    // exactly 3. Cookie monitoring is traced but not run in this path.
    if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
    {
      if(ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" +
          NDSys.getTrxId() + " currentTestrun number=" +  NDSys.getCurrentTestRun() + " localTestrun="+ NDSys.getThreadLocalTestRunNumber());
      return;
    }
    if(NDSys.getThreadLocalServiceMethodDepth() != 1)
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning without dumping http request record as it service depth is not 1. flowpathID="
                                 + NDSys.getTrxId() + " url: " + NDFlowpathGenerator.tlURL.get() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
      return;
    }
    byte category = 10;
    if(null != NDSys.tlBTObj.get())
    {
      category = NDSys.tlBTObj.get().getbtcategory();
    }
    if(startTime == 0) return;

    if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId());

    NDHttpReqRespCaptureSettings reqCapture = null;
    if(NDHttpConditionStats.getHttpMonitorEnabled())
      for(int i = 0; i < tlHttpStatsHdrValueArr.get().length; i++)
        tlHttpStatsHdrValueArr.get()[i] = null;

    if (NDSys.getThreadLocalLogCompleteFlowPath())
    {
      if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
      {
        reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
      }
    }
    else if (NDSys.isLogLevelOneFpMethod())
    {
      if (null == reqCapture && (category != 10 || NDSys.checkFpIsAlreadyForced(NDSys.tlFirstTierFPID.get()) ||NDBTMonitor.isNotToDisacrdAnyTransaction()) &&
        NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
      {
        reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
      }
    }

    if(null != reqCapture && (3 == reqCapture.getCaptureLevel()))
    {
      dumpHttpReqHeadersForPlay(method, reqHeaderMap, reqCapture);
    }

    if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDSettings.ndCookieSettings.isCookieMonEnabled : " + NDSettings.ndCookieSettings.isCookieMonEnabled());
    // Condition values come from the map by exact key match through
    // saveRequestHttpHdrValueForConditonsForPlay, and the evaluation and 12-record steps below
    // match the servlet version.
    if (NDHttpConditionStats.getHttpMonitorEnabled() && NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0)
      saveRequestHttpHdrValueForConditonsForPlay(reqHeaderMap);

    if(NDHttpConditionStats.getHttpMonitorEnabled())
    {
      headerNameValueId.get().setLength(0);
      NDHttpConditionStats.evaluateConditionAndUpdateCount(tlHttpStatsHdrValueArr.get(), Thread.currentThread().getId());
    }

    if(headerNameValueId.get().length() > 1 && NDSys.tlLogHttpConditionFlowpath.get())
    {
      dumpMappingOfHdrNameIdWithValue(true);
      headerNameValueId.get().setLength(0);
    }

  }

  public static void dumpHttpResponseForPlay(Map map){
    StringBuilder str = new StringBuilder();
    Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<String, String> entry = entries.next();
      String values = entry.getValue();
      str.append(entry.getKey())
              .append(":")
              .append(values);
    }
  }

  /**
   * Play-mode responses carry no status object. The play response methods read
   * NDFlowpathGenerator.tlStatusCode both for the BT category and for the first field of the 13
   * record.
   */
  public static void dumpHttpResponseStatusCodeForPlay(int statusCode)
  {
    NDFlowpathGenerator.setTloclStatusCode(statusCode);
  }
  /**
   * For each header named by a condition, this calls getHeaders(String) by reflection, keeps the
   * first non-null value and stores it at that header's condition slot. A header with no non-null
   * value leaves its slot as it was cleared at the start of the request. A ClassCastException on
   * the returned value skips only that header. A missing getHeaders method aborts the whole pass
   * and is logged once.
   */
  private static void saveRequestHttpHdrValueForConditons(Object httpServletRequestObj)
  {
    try
    {
      String headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs + " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());
      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", String.class);

      for (int i=0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++)
      {
        String headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;
        try 
        {
          allHeaderValues = (Enumeration<String>) getHeaders.invoke(httpServletRequestObj, headerName);
        } 
        catch (ClassCastException cce)
        {
          continue;
        }
        while (allHeaderValues.hasMoreElements()) 
        {
          headerValue = allHeaderValues.nextElement();
          if(null != headerValue)
            break;
          if (ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
        }
        if(null != headerValue)
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap,headerName,headerValue);
      }
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveRequestHttpHdrValueForConditons", "NoSuchMethodException occured in saveRequestHttpHdrValueForConditons.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveRequestHttpHdrValueForConditons", "Exception occured in saveRequestHttpHdrValueForConditons.....", e);
    }
  }

  /**
   * Play counterpart. For each condition header it scans every map entry for a key equal under
   * String.equals, so matching is case-sensitive, and takes the first non-null element of the
   * value array. A null array skips that entry. Each request costs the number of condition headers
   * times the number of map entries.
   */
  private static void saveRequestHttpHdrValueForConditonsForPlay(Map reqHeaderMap)
  {
    try
    {
      String headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs + " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());

      for (int i=0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++)
      {
        String headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;

        Iterator<Map.Entry<String, String[]>>entries = reqHeaderMap.entrySet().iterator() ;

        while(entries.hasNext()) {

          int j = 0;
          Map.Entry<String, String[]> entry = entries.next();
          String headerName1 = entry.getKey();
          if (headerName.equals(headerName1)) {
            String values[] = entry.getValue();
	   if (values == null) continue;
            while (j < values.length) {
              headerValue = values[j];
              if (null != headerValue)
                break;
              if (ndHttpCptureTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
              j++;
            }
            if (null != headerValue)
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValue);
          }
        }
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveRequestHttpHdrValueForConditons", "Exception occured in saveRequestHttpHdrValueForConditons.....", e);
    }
  }
  /**
   * Response counterpart that copes with response classes lacking some getters. getHeaders(String)
   * returning a Collection is preferred and getHeader(String) returning one String is the
   * fallback. With neither, the method returns on the first condition header without storing
   * anything. Each missing getter is logged once under its own flag, and the first non-null value
   * is stored at the condition slot.
   */
  private static void saveResponseHttpHdrValueForConditons(Object httpServletResponseObj)
  {
    try
    {
      String headerValue = null;
      Collection<String> allHeaderValues = null;
      if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Response conditionList=" + NDHttpConditionStats.httpStatsToCaptureRespHders + " size=" + NDHttpConditionStats.httpStatsToCaptureRespHders.size());
      Method getHeaders = null;
      Method getHeader = null;
      try
      {
        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);
      } catch (NoSuchMethodException nse) {
          if (ndHttpCptureTraceLevel > 3 || isNoSuchMethodExceptionGetHeadersDumped ==false) {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse); 
        	  isNoSuchMethodExceptionGetHeadersDumped = true;
          }
      }
      
      try {
        getHeader = httpServletResponseObj.getClass().getMethod("getHeader", String.class);
      } catch (NoSuchMethodException nse) {
          if (ndHttpCptureTraceLevel > 3 || isNoSuchMethodExceptionGetHeaderDumped ==false)  {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeader API is not found", nse); 
        	  isNoSuchMethodExceptionGetHeaderDumped = true;
          }
      }

      for (int i=0; i < NDHttpConditionStats.httpStatsToCaptureRespHders.size(); i++)
      {
        String headerName = NDHttpConditionStats.httpStatsToCaptureRespHders.get(i);
        headerValue = null;
        // Both holders are reset for each header, so a value read for the previous header cannot
        // be stored under this one.
        allHeaderValues = null;
        try
        {
          if (null != getHeaders)
            allHeaderValues = (Collection<String>) getHeaders.invoke(httpServletResponseObj, headerName);
          else if (null != getHeader)
            headerValue = (String) getHeader.invoke(httpServletResponseObj, headerName);
          else 
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getSpecifiedHeadersForResponse - cannot capture response headers. Servlet API doesn't support it");
            return;
          } 
        } 
        catch (ClassCastException cce)
        {
          continue;
        }
        if (null != allHeaderValues)
        {
          Iterator<String> itr = allHeaderValues.iterator();
          while(itr.hasNext())
          {
            headerValue = itr.next();
            if (headerValue == null)
            {
              if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            }
            else
              break;
          }
        }
        if(null != headerValue)
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap,headerName,headerValue);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveResponseHttpHdrValueForConditons", "Exception occured in saveResponseHttpHdrValueForConditons.....", e);
    }
  }

  private static void saveResponseHttpHdrValueForConditonsForPlay(Object httpServletResponseObj)
  {
    try
    {
      String headerValue = null;
      Enumeration<String> allHeaderValues = null;

      if (ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Response conditionList=" + NDHttpConditionStats.httpStatsToCaptureRespHders + " size=" + NDHttpConditionStats.httpStatsToCaptureRespHders.size());
      Method getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);

      for (int i=0; i < NDHttpConditionStats.httpStatsToCaptureRespHders.size(); i++)
      {
        String headerName = NDHttpConditionStats.httpStatsToCaptureRespHders.get(i);
        headerValue = null;
        try
        {
          allHeaderValues = (Enumeration<String>) getHeaders.invoke(httpServletResponseObj, headerName);
        }
        catch (ClassCastException cce)
        {
          continue;
        }

        while(allHeaderValues.hasMoreElements())
        {
          headerValue = allHeaderValues.nextElement();
          if (headerValue == null)
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
          }
        }
        if(null != headerValue)
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap,headerName,headerValue);

      }
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveResponseHttpHdrValueForConditons", "NoSuchMethodException occured in saveResponseHttpHdrValueForConditons.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveResponseHttpHdrValueForConditons", "Exception occured in saveResponseHttpHdrValueForConditons.....", e);
    }
  }

  /**
   * Grows the thread's condition value array until index fits, adding 1 plus twice the old length
   * on each step and copying the old slots. Example: with length 16, index 20 gives 33 after one
   * step, index 40 needs two steps to reach 66, and index 70 needs three to reach 99. Each step
   * adds the same amount because it is computed from the old length. The larger array replaces the
   * thread's array.
   */
  public static void checkSizeHttpHdrValueForConditions(int index)
  {
    try
    {
      int oldLength = tlHttpStatsHdrValueArr.get().length;
      int newLength = 0;
      while(newLength <= index)
        newLength += 1+(oldLength*2);  // the 1 keeps the loop advancing when old length is 0
      String[] tempArr = new String[newLength];
      for(int i=0; i < oldLength; i++)
        tempArr[i] = tlHttpStatsHdrValueArr.get()[i];
      tlHttpStatsHdrValueArr.set(tempArr);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "checkSizeHttpHdrValueForConditions", "Exception in allocating size . Index = " + index + ", Exception ", e);
    }
  }

  /**
   * Tells whether a cookie may be set at this point. Mode 0 uses the configured method-entry depth
   * and mode 1 the exit depth. A configured 0 disables that mode; otherwise the current service
   * depth must not exceed the configured one. Example: entry depth 2 allows depths 1 and 2 and
   * refuses 3. Any other mode returns the response-commit setting. A test run mismatch or any
   * exception gives false.
   */
  public static boolean checkConditionsForCookieSettingInResponse(int setCookieMode)
  {
    	try
    	{
    		if(NDSys.getBCITrace() > 3)
    			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: checkConditionsForCookieSettingInResponse called. trxid: " + NDSys.getTrxId());

    		if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
    		{
    			if(ndHttpCptureTraceLevel > 1)
    				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" +
    					NDSys.getTrxId() + " currentTestrun number=" +  NDSys.getCurrentTestRun() + " localTestrun="+ NDSys.getThreadLocalTestRunNumber() + " url: " + NDFlowpathGenerator.tlURL.get() );
    			return false;
    		}
    		
    		if(setCookieMode == 0)
    		{
    			if(0 == NDSettings.ndHttpCaptureSettings.getMethodEntryDepth2SetCookie())
    			return false;

    			if(NDSys.getThreadLocalServiceMethodDepth() > NDSettings.ndHttpCaptureSettings.getMethodEntryDepth2SetCookie())
    			return false;

    			return true;
    		}

    		if(setCookieMode == 1)
    		{
    			if(0 == NDSettings.ndHttpCaptureSettings.getMethodExitDepth2SetCookie())
    			return false;

    			if(NDSys.getThreadLocalServiceMethodDepth() > NDSettings.ndHttpCaptureSettings.getMethodExitDepth2SetCookie())
    			return false;

    			return true;
    		}

    		if(NDSettings.ndHttpCaptureSettings.isSetCookieOnResponseCommit())
    			return true;

    		if(NDSys.getBCITrace() > 3)
    			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Included url list is empty." + " So setting cookie for all uri. Current uri: " + NDFlowpathGenerator.tlURL.get() +" depth: " + NDSys.getThreadLocalServiceMethodDepth());
    		return false;
    	}
    	catch(Exception e)
    	{
    		NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "checkConditionsForCookieSettingInResponse", "Exception in checking condition for filtering urls for setting cookie. Exception " , e);
    		return false;
    	}
  }
  
  /**
   * Reads getStatus() by reflection and returns it as text, such as "404". A null result or any
   * failure, including a response class without getStatus, yields "0", so callers always get a
   * string.
   */
  public static String getResponseStatus(Object httpServletRespObj)
    {
      try
        {
          Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
          Object responseCode = getStatus.invoke(httpServletRespObj);
          if(null == responseCode)
            return "0";
          else
            return responseCode.toString();
        }
      catch(Exception e)
        {
          return "0";
        }
    }

  /**
   * The four wrappers below only fix the isUnhandledExceptionCase flag. When it is true,
   * dumpHttpRespHeaders and dumpHttpRespHeadersForPlay replace a low status with the configured
   * unhandled-exception code.
   */
  public static void dumpHttpResponseInUnhandledExcCase(Object httpServletResponseObj)
  {
    dumpHttpResponse(httpServletResponseObj,true);
  }

  public static void dumpHttpResponseInUnhandledExcCaseForPlay(Map resheadermap)
  {
    dumpHttpResponseForPlay(resheadermap,true);
  }
  
  public static void dumpHttpResponseInNormalCase(Object httpServletResponseObj)
  {
    dumpHttpResponse(httpServletResponseObj,false);
  }

  public static void dumpHttpResponseInNormalCaseForPlay(Map resheadermap)
  {
    dumpHttpResponseForPlay(resheadermap,false);
  }
  
  /**
   * Response capture hook, with the same test-run and depth-1 guards as the request side. It
   * computes the flowpath duration, has NDBTManager recategorize the BT, and stores that category
   * on the BT. It then picks settings and writes the status and headers, condition values and
   * custom response headers.
   */
  public static void dumpHttpResponse(Object httpServletResponseObj, boolean isUnhandledExceptionCase)
  {
    if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
    {
      if(ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" +
            NDSys.getTrxId() + " currentTestrun number=" +  NDSys.getCurrentTestRun() + " localTestrun="+ NDSys.getThreadLocalTestRunNumber());
      return;
    }
    if(NDSys.getThreadLocalServiceMethodDepth() != 1)
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning without dumping http response record as it service depth is not 1. flowpathID="
                               + NDSys.getTrxId() + " url: " + NDFlowpathGenerator.tlURL.get() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
      return;
    }    
    // Duration in milliseconds: the current time minus Server.cavEpochDiffTime minus the flowpath
    // start stamp, so the stamp is on the shifted clock. Example: now 1,000,500, difference
    // 1,000,000 and stamp 300 give 200. The int cast holds durations up to Integer.MAX_VALUE ms,
    // about 24.8 days.
    int fpDuration =  (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
    // Without a BT object the category stays 9. Since 9 differs from 10, a level-one flowpath then
    // takes the full-flowpath response settings when their level is above 0.
    byte category = 9;
    if(null != NDSys.tlBTObj.get())
    {
      // The status passed here is the constant 200. The real status is read later, in
      // dumpHttpRespHeaders, which may then set category 13.
      category = NDBTManager.findCategoryOfBT(NDSys.tlBTObj.get(), fpDuration, 200);
    }

    if(NDSys.tlBTObj.get() != null) {
      NDSys.tlBTObj.get().setbtCategory(category);
    }

    if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: dumpHttpResponse() method starts.");
    
    NDHttpReqRespCaptureSettings respCapture = null;

    if (NDSys.getThreadLocalLogCompleteFlowPath()) 
    {    
      if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0)
      {
        respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
      }
    }
    else if (NDSys.isLogLevelOneFpMethod() || NDSys.tlTargetDepth.get() != 0) 
    {
      if ((category != 10 || NDSys.checkFpIsAlreadyForced(NDSys.tlFirstTierFPID.get()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) &&
                    NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0)
      {
        respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
      }

      if (null == respCapture && NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getCaptureLevel() > 0)
      {
        respCapture = NDSettings.ndHttpCaptureSettings.getRespL1FPSettings();
      }
    }

    // The status, headers and 13 record are written only when some settings were selected.
    // Condition capture below runs independently of that choice.
    if (null != respCapture)
    {
      dumpHttpRespHeaders(httpServletResponseObj, respCapture, isUnhandledExceptionCase);
    }

    // When condition monitoring is on, the shared buffer is cleared after the condition values are
    // saved. This drops leftovers, such as the status prefix written when capture level 1 returned
    // early, before the custom-header step.
    if(NDHttpConditionStats.getHttpMonitorEnabled())
    {
      if(NDHttpConditionStats.httpStatsToCaptureRespHders.size() > 0)
        saveResponseHttpHdrValueForConditons(httpServletResponseObj);
      headerNameValueId.get().setLength(0);
    }

    // After custom response header capture, only the typed buffer is checked and flushed through
    // dump17Record.
    if(NDSettings.ndSessionSettings.isCustomResHeaderCapturing())
    {
        NDCustomDataHeader.handleCapturedHttpRespHeaders(httpServletResponseObj);
        if(headerNameValueId2Specific.get().length() > 0)
        {
            dump17Record();
            headerNameValueId2Specific.get().setLength(0);
        }
    }
  }

  /**
   * Play response capture. The category comes from tlStatusCode and is stored on the BT before the
   * test-run and depth guards run, so the BT is updated even when nothing is written. Condition
   * values are read straight from the map by key, unencoded, and only when the mapped value is a
   * String.
   */
  public static void dumpHttpResponseForPlay(Map resheadermap, boolean isUnhandledExceptionCase)
  {
    int fpDuration =  (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
    byte category = 9;
    if(null != NDSys.tlBTObj.get()) {
      category = NDBTManager.findCategoryOfBT(NDSys.tlBTObj.get(), fpDuration, NDFlowpathGenerator.tlStatusCode.get());
    }
    if(null != NDSys.tlBTObj.get()) {
      NDSys.tlBTObj.get().setbtCategory(category);
    }
    if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" +
          NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
      return;
    }
    if (NDSys.getThreadLocalServiceMethodDepth() != 1) {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping http response record as it service depth is not 1. flowpathID="
          + NDSys.getTrxId() + " url: " + NDFlowpathGenerator.tlURL.get() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
      return;
    }

    if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponse() method starts.");

    NDHttpReqRespCaptureSettings respCapture = null;
    if (NDSys.getThreadLocalLogCompleteFlowPath())
    {
      if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0)
      {
        respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
      }
    }
    else if (NDSys.isLogLevelOneFpMethod() || NDSys.tlTargetDepth.get() != 0)
    {
      if ((category != 10 || NDSys.checkFpIsAlreadyForced(NDSys.tlFirstTierFPID.get()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) &&
        NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getCaptureLevel() > 0)
      {
        respCapture = NDSettings.ndHttpCaptureSettings.getRespFullFPSettings();
      }

      if (null == respCapture && NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getCaptureLevel() > 0)
      {
        respCapture = NDSettings.ndHttpCaptureSettings.getRespL1FPSettings();
      }
    }

    if (null != respCapture)
    {
      dumpHttpRespHeadersForPlay(resheadermap, respCapture, isUnhandledExceptionCase);
    }

    if (NDHttpConditionStats.getHttpMonitorEnabled())
    {
      if (NDHttpConditionStats.httpStatsToCaptureRespHders.size() > 0 && null != resheadermap)
      {
        for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureRespHders.size(); i++)
        {
          String headerName = NDHttpConditionStats.httpStatsToCaptureRespHders.get(i);
          // An absent key gives null, which fails the instanceof test, so that condition header
          // keeps its cleared slot.
          Object headerValue = resheadermap.get(headerName);
          if (headerValue instanceof String)
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, (String) headerValue);
        }
      }
    }

  }
  private static void handleSettingHeadersInRespObj(Object httpServletRespObj)
  {
	  try
	  {
		  String hdrFPIName = NDSettings.ndHttpCaptureSettings.getFPHeaderName();
		  String hdrStatusCode = "CavNDStatusCode";
		  Method setHdrName =  httpServletRespObj.getClass().getMethod("setHeader", String.class, String.class);

		  setHdrName.invoke(httpServletRespObj, hdrFPIName, NDSys.getTrxId());


		  Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
		  Object responseCode = getStatus.invoke(httpServletRespObj);
		  if(null != responseCode) {
			  setHdrName.invoke(httpServletRespObj, hdrStatusCode, responseCode + "");
		  } else {
			  if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Not Setting responseCode as the value of status code is found null.");
		  }
	  }
	  catch(Exception e)
	  {
		  NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "handleSettingHeadersInRespObj","Error while setting custome headers in response object. ", e);
	  }
  }

  private static void dumpURLMetaDataRecord(long Id, String uri)
  {
    try
    {
      StringBuilder sb = NDSys.methodRecord.get();
      sb.setLength(0);
      sb.append("7").append(",").append(Id).append(',');
      if(uri.length() > NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLen())
        sb.append(uri, 0 , NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLen());
      else
        sb.append(uri);
      sb.append("\n");

      int len = sb.length();


      if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Dumping 7 Record : " + sb.toString());

      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      for (int i = 0; i < len; i++) 
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
  	  NDDataDispatcher.dumpData(byteRecord, count);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpURLMetaDataRecord", "Exception occured in dumpURLMetaDataRecord.....", e);
    }
  }

  /**
   * Appends "nameId:valueId|" to the thread's pair buffer; for example 4 and 9 give "4:9|". It
   * first checks whether the buffer plus 20 chars would reach the record limit. If so, and the
   * buffer is not empty, it writes the pending entries as a record chosen by type (12, 13 or 18)
   * and clears the buffer. One request's pairs can therefore span several lines with the same
   * trxId. The callers here pass only 12, 13 or 18.
   */
  private static void appendHeaderNameIdAndValueId(int headerNameId, int headerValueId, int type)
  {
    try
    {
      if (true == validateIsNeedToDumpNow(headerNameValueId.get().length() + 20) && headerNameValueId.get().length() > 0)
      {
        if(type == 12)
          dumpMappingOfHdrNameIdWithValue(true);
        else if(type == 13)
          dumpMappingOfHdrNameIdWithValue(false);
        else if (type == 18)
        {
          dump18Record();
        }
        headerNameValueId.get().setLength(0);
      }
      headerNameValueId.get().append(headerNameId).append(':').append(headerValueId).append('|');
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "appendHeaderNameIdAndValueId", "Exception occured in appendHeaderNameAndValueID.....", e);
    }
  }

  /**
   * Appends the value inline as "nameId:<value>|" after trimming it with
   * checkAndTrimValueUptoMaxChar; for example id 5 and "abc" give "5:<abc>|". The flush test adds
   * the untrimmed value length plus 10 to the buffer length and picks the record type the same way
   * as appendHeaderNameIdAndValueId. A null value throws inside the try and is only logged, so
   * nothing is appended.
   */
  private static void appendHeaderNameIdAndValue(int headerNameId, String headerValue, int type)
  {
    try
    {
      if (true == validateIsNeedToDumpNow(headerValue.length() + 10 + headerNameValueId.get().length()) && headerNameValueId.get().length() > 0)
      {
        if(type == 12)
          dumpMappingOfHdrNameIdWithValue(true);
        else if(type == 13)
          dumpMappingOfHdrNameIdWithValue(false);
        else if(type == 18)
        {
          dump18Record();
        }
        headerNameValueId.get().setLength(0);
      }
      headerNameValueId.get().append(headerNameId).append(":<").append(checkAndTrimValueUptoMaxChar(headerValue)).append('>').append('|');
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "appendHeaderNameIdAndValue", "Exception occured in appendHeaderNameIdAndValue.....", e);
    }
  }
 
  /**
   * Typed entry for the second buffer, always with mode 0: "0:nameId:fieldType:<value>|". For
   * example name 3, type 2 and value "x" give "0:3:2:<x>|". When the buffer plus the value and 10
   * chars would reach the record limit, the pending entries go out through dump17Record first.
   */
  private static void appendHeaderNameIdAndValue2SpecificSessAttr(int headerNameId, int fieldType, String headerValue)
  {
    try
    {
      if (true == validateIsNeedToDumpNow(headerValue.length() + 10 + headerNameValueId2Specific.get().length()) && headerNameValueId2Specific.get().length() > 0)
      {
          dump17Record();
          headerNameValueId2Specific.get().setLength(0);
      }
      headerNameValueId2Specific.get().append("0").append(":").append(headerNameId).append(":").append(fieldType).append(":<").append(checkAndTrimValueUptoMaxChar(headerValue)).append('>').append('|');
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "appendHeaderNameIdAndValue", "Exception occured in appendHeaderNameIdAndValue.....", e);
    }
  }
  /**
   * Same entry with an explicit leading mode. Example: mode 1, mid 5, sequence 7, name 3, type 2
   * and value "x" give "1:5:7:3:2:<x>|", while mode 0 gives "0:3:2:<x>|". The flush margin is 50
   * chars rather than 10, which leaves room for the extra fields.
   */
  private static void appendHeaderNameIdAndValue2SpecificSessAttr(int headerNameId, int fieldType, String headerValue, int mode, int mid)
  {
    try
    {
      if (true == validateIsNeedToDumpNow(headerValue.length() + 50 + headerNameValueId2Specific.get().length()) && headerNameValueId2Specific.get().length() > 0)
      {
          dump17Record();
          headerNameValueId2Specific.get().setLength(0);
      }

      headerNameValueId2Specific.get().append(mode).append(":");
      if(mode == 1 || mode == 2)
      {
          headerNameValueId2Specific.get().append(mid).append(":").append(NDSys.seqNum.get()).append(":");       //mid and seqNum are written when mode = 1 or 2
      }

      headerNameValueId2Specific.get().append(headerNameId).append(":").append(fieldType).append(":<").append(checkAndTrimValueUptoMaxChar(headerValue)).append('>').append('|');
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "appendHeaderNameIdAndValue", "Exception occured in appendHeaderNameIdAndValue.....", e);
    }
  }   
  /**
   * At capture level 3 the HTTP method is recorded first, as a pair of interned ids for the name
   * "HTTPMethod" and a value such as "GET". Then all headers (hdrMode 0) or the configured list
   * are processed. The buffer is reset only in the level-3 branch; below level 3 it is left as the
   * caller prepared it. A missing getMethod or getHeaders is logged once through the shared
   * getHeaders flag.
   */
  private static void dumpHttpReqHeaders(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqCapture)
  {
    try
    {
      if(3 == reqCapture.getCaptureLevel()) 
      {
        Method getMethod = httpServletRequestObj.getClass().getMethod("getMethod");
        Object httpMethod = getMethod.invoke(httpServletRequestObj);
        headerNameValueId.get().setLength(0);
        if(null != httpMethod) {
        	int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
        	int headerValueId = getIDAndDumpHttpMetaRecord((String) httpMethod);
        	appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
        } else {
          if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Not dumping HTTPMethod ,as its value found null.");
        }
      }

      if(0 == reqCapture.getHdrMode())  //DumpAll Headers
      {
    	   getAllHeadersAndValuesForRequest(httpServletRequestObj,reqCapture);
      }
      else
      {
    	 getSpecifiedHeadersForRequest(httpServletRequestObj,reqCapture);
      }
    }
    catch (NoSuchMethodException noSuchMethodException) {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped == false) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpReqHeaders", "NoSuchMethodException occured in dumpHttpReqHeaders.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpReqHeaders", "Exception occured in dumpHttpReqHeaders.....", e);
    }
  }

  /*
  Desc : Captures request header info in play mode
  Params : -
  String httpMethod : HTTP method of the request
  Map reqHeaderMap  : header name to array of values
  NDHttpReqRespCaptureSettings reqCapture : capture settings for request headers
   */
  private static void dumpHttpReqHeadersForPlay(String httpMethod, Map reqHeaderMap, NDHttpReqRespCaptureSettings reqCapture)
  {
    // Play counterpart. Its only caller checks for level 3 before calling, so it always records
    // the supplied method first, then dispatches on hdrMode like the servlet version.
    try
    {
          headerNameValueId.get().setLength(0);
          if(null != httpMethod) {
            int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
            int headerValueId = getIDAndDumpHttpMetaRecord(httpMethod);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
          } else {
            if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Not dumping HTTPMethod ,as its value found null.");
          }

      if(0 == reqCapture.getHdrMode())  //DumpAll Headers
      {
        getAllHeadersAndValuesForRequestForPlay(reqHeaderMap,reqCapture);
      }
      else
      {
        getSpecifiedHeadersForRequestForPlay(reqHeaderMap,reqCapture);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpReqHeadersForPlay", "Exception occured in dumpHttpReqHeaders.....", e);
    }
  }

  /*
  Desc : Captures response header info in play mode
  Params : -
  Map resheadermap : header name to value
   */
  private static void dumpHttpRespHeadersForPlay(Map resheadermap, NDHttpReqRespCaptureSettings respCapture, boolean isUnhandledExceptionCase)
  {
    // Puts the status from tlStatusCode first in the pair buffer, so the 13 record reads like
    // "13,77,500,4:<x>". In the unhandled-exception case, a status at or below the configured
    // minimum is replaced by the configured unhandled code. At capture level 1 it returns after
    // writing the status, so no 13 record is written.
    try
          {

            Object responseCode = NDFlowpathGenerator.tlStatusCode.get();
            int statusCode = (int)responseCode;
            if(isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode)
              statusCode = NDSys.getUnhandledStatusCode();


            headerNameValueId.get().setLength(0);

            if(null != responseCode)
            {
              headerNameValueId.get().append(statusCode).append(',');
            }
            else
            {
              if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Not dumping responseCode as the value of status code is found null.");
            }

            if (1 == respCapture.getCaptureLevel())
            { 
              if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
              return;
            }

            if(0 == respCapture.getHdrMode())  //DumpAll Headers
            {
              getAllHeadersAndValuesForResponseforPlay(resheadermap,respCapture);
            }
            else
            {
              getSpecifiedHeadersForResponseForPlay(resheadermap,respCapture);
            }
          }
          catch (Exception e)
          {
            NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpRespHeadersForPlay", "Exception occured in dumpHttpRespHeaders.....", e);
          }
  }

  /**
   * Reads the status with getStatus(). When the unhandled flag is set and the status is at or
   * below the configured minimum, the configured unhandled code replaces it; with a minimum of
   * 200, status 200 is replaced and 302 is kept. The status goes first in the pair buffer and into
   * the flowpath thread-local. If NDBTManager.arrErrorCodes marks it, the BT category becomes 13.
   * Capture level 1 stops here unless BT rules read response headers.
   */
  private static void dumpHttpRespHeaders(Object httpServletRespObj, NDHttpReqRespCaptureSettings respCapture, boolean isUnhandledExceptionCase)
  {
    try
    {
      Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
      Object responseCode = getStatus.invoke(httpServletRespObj);
      int statusCode = (int)responseCode;
      if(isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode)
      {
        statusCode = NDSys.getUnhandledStatusCode();
      }
      headerNameValueId.get().setLength(0);
      if(null != responseCode)
      {
        headerNameValueId.get().append(statusCode).append(',');
        NDFlowpathGenerator.setTloclStatusCode(statusCode);
          if(NDBTManager.arrErrorCodes[statusCode] && null != NDSys.tlBTObj.get())
            NDSys.tlBTObj.get().setbtCategory((byte) 13);
        }
      else
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Not dumping responseCode as the value of status code is found null.");
      }
      if (1 == respCapture.getCaptureLevel() && NDBTRuleExecutor.isBTfromResponseHeader == false)
      { 
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      if(0 == respCapture.getHdrMode())  //DumpAll Headers
      {
        getAllHeadersAndValuesForResponse(httpServletRespObj,respCapture);
      }
      else
      {
        getSpecifiedHeadersForResponse(httpServletRespObj,respCapture);
      }
    } 
    catch (NoSuchMethodException noSuchMethodException) 
    {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped==false) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpRespHeaders", "NoSuchMethodException occured in dumpHttpRespHeaders.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpHttpRespHeaders", "Exception occured in dumpHttpRespHeaders.....", e);
    }
  }

  /**
   * Walks getHeaderNames() and, for each name, every value from getHeaders(name). Each value is
   * cut to hdrValueMaxLength when a limit is set, URL-encoded, and handed to NDReqHeaderDataBT. At
   * level 3 it is also appended, either inline or, for names in the configured header set, as an
   * interned value id. A missing reflective method is logged once, and any other exception ends
   * the walk.
   */
  private static void getAllHeadersAndValuesForRequest(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqResCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getAllHeadersAndValuesForRequest() called. Going to dump all headers for request");

    try
    {
      String headerValue = null;
      String headerValueForCondition = null;
      Enumeration<String> allHeaderValues = null;
      // The duplicate list is per thread and cleared for each request, so names seen on an earlier
      // request on this thread do not suppress this one.
      duplicateHdrs.get().clear();

      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", String.class);
      
      Method getHeaderNames = httpServletRequestObj.getClass().getMethod("getHeaderNames");
      Enumeration headerNamesForRequest = (Enumeration) getHeaderNames.invoke(httpServletRequestObj);

      while (headerNamesForRequest.hasMoreElements())
      {
        String headerName = (String) headerNamesForRequest.nextElement();
        try
        {
          allHeaderValues = (Enumeration<String>) getHeaders.invoke(httpServletRequestObj, headerName);
        }
        catch (ClassCastException cce)
        {
          continue; 
        }

        headerValue = allHeaderValues.nextElement();
        
        if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
        
        // A second value marks the name as multi-valued, and only such names enter duplicateHdrs.
        // If getHeaderNames lists such a name again, it is skipped instead of being written twice.
        if(allHeaderValues.hasMoreElements())
        {
          if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: " + headerName + " is duplicate in current request.");         
          if(duplicateHdrs.get().contains(headerName))
          {
            if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: " + headerName + " is already processed for current request, hence continuing the loop for other headers");
            continue;
          }
          duplicateHdrs.get().add(headerName);
        }
        // Loops over this name's values: each pass handles the current value, then fetches the
        // next one or stops. headerValueForCondition keeps the raw, unencoded value, so after the
        // loop it holds the last one.
        while(true)
        {
          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          if(0 == reqResCapture.getHdrValueLengthMode())//NoLimit
          {
            headerValue = encodeURL(headerValue,0);
          }
          else    // Fixed Length case
          {
            headerValue = encodeURL(headerValue,reqResCapture.getHdrValueMaxLength());
          }
          
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);

    		  if(3 == reqResCapture.getCaptureLevel())
    		  {
    		    int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
    		    // For names in the configured header set, each distinct value is interned once
    		    // through a 6 record and then referenced by id. Other names carry the encoded
    		    // value inline in the record.
    		    if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
    		    {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
    		    }
              else
              {
                int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
                appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
              }

              if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);
            }
          
          if(allHeaderValues.hasMoreElements())
          {
            try
            {
              headerValue = allHeaderValues.nextElement();
              if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getting next header value: " + headerValue + " for header: " + headerName);
            }
            catch(Exception ex)
            {
              NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForRequest","Exception occured while getting next header value for header name: " + headerName + "due to exception " + ex + ".");
              break;
            }
          }
          else
          break;
        }
        // The condition slot is filled here only at level 3. A BT-driven pass at a lower level
        // leaves request condition values to saveRequestHttpHdrValueForConditons.
        if (NDHttpConditionStats.getHttpMonitorEnabled() && 3 == reqResCapture.getCaptureLevel() )
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap,headerName,headerValueForCondition);
      }
      // Below level 3 no pairs were appended, not even the HTTP method, so no 12 record is
      // written. At level 3 whatever is still buffered becomes the closing 12 record.
      if(3 > reqResCapture.getCaptureLevel())
      { 
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      
      dumpMappingOfHdrNameIdWithValue(true);
    } 
    catch (NoSuchMethodException noSuchMethodException) 
    {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped==false) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForRequest", "NoSuchMethodException occured in getAllHeadersAndValuesForRequest.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForRequest", "Exception occured in getAllHeadersAndValuesForRequest.....", e);
    }
  }

  /**
   * Play counterpart over a map of name to String array. Every element of each array is encoded
   * and appended as if at level 3, and the last element becomes the condition value. The closing
   * 12 record is written however many pairs were appended.
   */
  private static void getAllHeadersAndValuesForRequestForPlay(Map reqHeaderMap, NDHttpReqRespCaptureSettings reqResCapture) throws NoSuchMethodException
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getAllHeadersAndValuesForRequest() called. Going to dump all headers for request");

    try
    {
      String headerValue = null;
      String values[] = null;
      String headerValueForCondition = null;



      Iterator<Map.Entry<String, String[]>>entries = reqHeaderMap.entrySet().iterator() ;

      while(entries.hasNext()) {
        int i = 0;
        Map.Entry<String, String[]> entry = entries.next();
        values = entry.getValue();
        String headerName = entry.getKey();
        duplicateHdrs.get().clear();

        headerValue = values[i];
        if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);

        if(values.length > 1)
        {
          if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: " + headerName + " is duplicate in current request.");
          if(duplicateHdrs.get().contains(headerName))
          {
            if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: " + headerName + " is already processed for current request, hence continuing the loop for other headers");
            continue;
          }
          duplicateHdrs.get().add(headerName);
        }
        while(true)
        {
          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          if(0 == reqResCapture.getHdrValueLengthMode())//NoLimit
          {
            headerValue = encodeURL(headerValue,0);
          }
          else    // Fixed Length case
          {
            headerValue = encodeURL(headerValue,reqResCapture.getHdrValueMaxLength());
          }

          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
          if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
            appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
          } else {
            int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
          }

          if (ndHttpCptureTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);

          // ++i moves to the next array slot, and reaching the length means every element has been
          // handled. Example: with two values i goes 0 then 1, and after the second pass ++i gives
          // 2 and ends the loop.
          if (++i == values.length)
            break;
          else {
            try {
              headerValue = values[i];
              if (ndHttpCptureTraceLevel > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getting next header value: " + headerValue + " for header: " + headerName);
            } catch (Exception ex) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay", "Exception occured while getting next header value for header name: " + headerName + "due to exception " + ex + ".");
              break;
            }
            if (i == values.length)
              break;
          }
        }
        if (NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
      }

      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay", "Exception occured in getAllHeadersAndValuesForRequest.....", e);
    }
  }

  /**
   * Looks up a header's condition slot in the given request or response map; an absent name means
   * no condition targets it. If the slot is past the end of the per-thread array, the array grows
   * first; slot 20 with the initial 16 slots grows it to 33. Then the value, which may be null, is
   * stored. Later saves for the same name overwrite earlier ones.
   */
  public static void saveHdrValAtConditionIndex(ConcurrentHashMap<String, Integer> httpStatsCondHdrsMap, String headerName, String headerValue)
  {
    try
    {
      Integer obj = httpStatsCondHdrsMap.get(headerName);
      if(obj == null)
      {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","saveHdrValAtConditionIndex --returning as found null-means not targeted current header. headerName : "+headerName+" headerValue : "+headerValue);
        return;
      }
      int index = obj;
      if(index >= tlHttpStatsHdrValueArr.get().length)
        checkSizeHttpHdrValueForConditions(index);
      tlHttpStatsHdrValueArr.get()[index] = headerValue;
      if (ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: setting header value = " + headerValue + " for header name = " + headerName + " at index = " + index + ".");
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "saveHdrValAtConditionIndex", "Exception occured in saveHdrValAtConditionIndex.....", e);
    }
  }

  /**
   * Play response: each map entry is appended as a type-13 pair through
   * validateAppendHeaderNameAndValue, without URL encoding or BT creation, and its raw value is
   * saved for conditions. A 13 record follows in every case, with no capture-level check.
   */
  private static void getAllHeadersAndValuesForResponseforPlay(Map resHeaderMap, NDHttpReqRespCaptureSettings reqResCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getAllHeadersAndValuesForResponse() called. Going to dump all headers for response");

    try
    {
      String headerValue = null;
      String headerValueForCondition = null;

      Iterator<Map.Entry<String, String>> entries = resHeaderMap.entrySet().iterator() ;
      while(entries.hasNext()) {
        Map.Entry<String, String> entry = entries.next();
        String headerName = entry.getKey();
        headerValue = entry.getValue();

        if(NDHttpConditionStats.getHttpMonitorEnabled())
          headerValueForCondition = headerValue;
        validateAppendHeaderNameAndValue(headerName,headerValue,reqResCapture);
        if(NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap,headerName,headerValueForCondition);
      }
      dumpMappingOfHdrNameIdWithValue(false);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForResponseforPlay", "Exception occured in getAllHeadersAndValuesForResponse.....", e);
    }
  }

  /**
   * Collects response headers with whatever getters the response class offers. getHeaders,
   * getHeaderNames and getHeader are each looked up separately, and a missing one is logged once.
   * Names come from getHeaderNames, or from the fixed allResponseHeaders list when that method is
   * missing, fails or returns null. Values come from getHeaders when present, else from getHeader.
   * A 13 record closes the pass unless the capture level is 1.
   */
  private static void getAllHeadersAndValuesForResponse(Object httpServletResponseObj, NDHttpReqRespCaptureSettings reqResCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getAllHeadersAndValuesForResponse() called. Going to dump all headers for response");

    try
    {
      String headerValue = null;
      Collection<String> headerValues = null;
      Collection<String> headerNames = null;
      Method getHeaders = null;
      Method getHeaderNames = null;
      Method getHeader = null;


      try {
        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);
      } catch (NoSuchMethodException nse) {

          if (ndHttpCptureTraceLevel > 3  || isNoSuchMethodExceptionGetHeadersDumped == false)  {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse);
              isNoSuchMethodExceptionGetHeadersDumped = true;
          }
      }

      try {
        getHeaderNames = httpServletResponseObj.getClass().getMethod("getHeaderNames");
      } catch (NoSuchMethodException nse) {
          if (ndHttpCptureTraceLevel > 3 || isNoSuchMethodExceptionGetHeaderNamesDumped ==false) {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaderNames API is not found", nse);
        	  isNoSuchMethodExceptionGetHeaderNamesDumped = true;
          }
      }
      
      try {
        getHeader = httpServletResponseObj.getClass().getMethod("getHeader", String.class);
      } catch (NoSuchMethodException nse) {
          if (ndHttpCptureTraceLevel > 3  || isNoSuchMethodExceptionGetHeaderDumped ==false) {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeader API is not found", nse);
        	  isNoSuchMethodExceptionGetHeaderDumped = true;
          }
      }

      if (getHeaderNames != null) {
        try {
          headerNames = (Collection<String>)getHeaderNames.invoke(httpServletResponseObj);
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getAllHeadersAndValuesForResponse()- header names fetched successfully - " + headerNames + ", " + headerNames.toString()); 
        } catch (Exception e) {
          if (ndHttpCptureTraceLevel > 3) NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture","getAllHeadersAndValuesForResponse", "invoke getHeaderNames for response failed", e);
        }
      }      
      if (headerNames == null) { 
        // Only the names in the fallback list are tried, so any other header on such a response is
        // not captured.
        for(int i=0; i < allResponseHeaders.length; i++)
        {
          String headerName = allResponseHeaders[i];
          try
          {
            if(null != getHeaders)
              headerValues = (Collection<String>) getHeaders.invoke(httpServletResponseObj, headerName);
            else if(null != getHeader) 
              headerValue = (String) getHeader.invoke(httpServletResponseObj, headerName);
            else 
            {
              if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getALLHeadersAndValuesForResponse - cannot capture response headers. Servlet API doesn't support it");
              // With neither getter there is nothing to read for any name, so the loop ends; the
              // level check and 13 record below still run.
              break;
            }
          } 
          catch (ClassCastException cce)
          {
            if(ndHttpCptureTraceLevel > 4) 
              NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForResponse", "class cast exception while getting header value", cce);
            continue;
          }
          // Which of headerValues and headerValue is set depends on which getter exists.
          // dumpResponseHeaderValues picks its branch by whether the collection is null.
          dumpResponseHeaderValues(headerValues, headerValue, headerName, reqResCapture);
        }
      } else {
        Iterator<String> itr = headerNames.iterator();
        while(itr.hasNext()) {
          String headerName = itr.next();
          if (ndHttpCptureTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getAllHeaderAndValuesForResponse headerName - " + headerName);          
          
          try
          {
            if(null != getHeaders)
              headerValues = (Collection<String>) getHeaders.invoke(httpServletResponseObj, headerName);
            else if(null != getHeader) 
              headerValue = (String) getHeader.invoke(httpServletResponseObj, headerName);
            else 
            {
              if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getALLHeadersAndValuesForResponse - cannot capture response headers. Servlet API doesn't support it");
              break;
            }
          } 
          catch (ClassCastException cce)
          {
            if(ndHttpCptureTraceLevel > 4) 
              NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForResponse", "class cast exception while getting header value", cce);
            continue;
          }
          dumpResponseHeaderValues(headerValues, headerValue, headerName, reqResCapture);
        }        
      }
      
      if(1 == reqResCapture.getCaptureLevel())
      { 
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      
      dumpMappingOfHdrNameIdWithValue(false);
    } 
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getAllHeadersAndValuesForResponse", "Exception occured in getAllHeadersAndValuesForResponse.....", e);
    }
  }
  
  /**
   * Handles one response header's values, given either as a collection or as a single string. Each
   * non-null value is encoded, passed to NDRespHeaderDataBT and, unless the capture level is 1,
   * appended as a type-13 pair. At level 1 the single-value branch returns before the condition
   * save, while the collection branch skips only the append. A null single value still reaches
   * NDRespHeaderDataBT and then returns. In the collection branch the slot gets the last raw
   * non-null value, or null if there was none.
   */
  private static void dumpResponseHeaderValues(Collection<String> headerValues, String headerValue, String headerName, NDHttpReqRespCaptureSettings reqResCapture)
  {
    String headerValueForCondition = null;
    if (headerValues == null) {
      if (headerValue == null) {
        if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
        return;
      }
      if(NDHttpConditionStats.getHttpMonitorEnabled())
        headerValueForCondition = headerValue;

      if(0 == reqResCapture.getHdrValueLengthMode())//NoLimit
      {
        headerValue = encodeURL(headerValue,0);
      }
      else    // Fixed Length case
      {
        headerValue = encodeURL(headerValue,reqResCapture.getHdrValueMaxLength());
      }
      
      NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);

      if(1 == reqResCapture.getCaptureLevel()) {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      validateAppendHeaderNameAndValue(headerName, headerValue, reqResCapture);
    } else {
      Iterator<String> itr1 = headerValues.iterator();
      while(itr1.hasNext()) {
        headerValue = itr1.next();
        
        if (headerValue == null) {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
          continue;
        }
        
        if(NDHttpConditionStats.getHttpMonitorEnabled())
          headerValueForCondition = headerValue;

        if(0 == reqResCapture.getHdrValueLengthMode())//NoLimit
        {
          headerValue = encodeURL(headerValue,0);
        }
        else    // Fixed Length case
        {
          headerValue = encodeURL(headerValue,reqResCapture.getHdrValueMaxLength());
        }
        
        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);

        if(1 == reqResCapture.getCaptureLevel()) {
          if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
          continue;
        }
        validateAppendHeaderNameAndValue(headerName, headerValue, reqResCapture);
      }
    }

    if(NDHttpConditionStats.getHttpMonitorEnabled())
      saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap,headerName,headerValueForCondition);
  }
  
  /**
   * Interns the header name, then appends a type-13 pair: an interned value id for names in the
   * configured header set, and the value inline for the rest. Example: "Content-Type" in the set
   * with value "text%2Fhtml" gives "nameId:valueId|", while a name outside the set gives
   * "nameId:<text%2Fhtml>|".
   */
  private static void validateAppendHeaderNameAndValue(String headerName, String headerValue, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
    if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
    {
      appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
    } 
    else 
    {
      int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
      appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
    }
  }
  /**
   * Processes only the names in the settings' header list, in list order, reading every value
   * through getHeaders(name) and skipping nulls. Each value is encoded and passed to
   * NDReqHeaderDataBT; at level 3 it is also appended and saved for conditions. Unlike the
   * all-headers walk, there is no duplicate tracking, so a name listed twice in the settings is
   * processed twice.
   */
  private static void getSpecifiedHeadersForRequest(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getSpecifiedHeadersForRequest() called. Going to dump specified headers for request");

    String headerValue = null;
    String headerValueForCondition = null;
    Enumeration<String> allHeaderValues = null;

    try
    {
      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", String.class);

      for(int i=0; i < reqRespCapture.getHdrList().size();i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);
        try
        {
          allHeaderValues = (Enumeration<String>) getHeaders.invoke(httpServletRequestObj, headerName);
        }
        catch(ClassCastException cce)
        {
         continue;
        }
        while(allHeaderValues.hasMoreElements())
        { 
          headerValue = allHeaderValues.nextElement();
          if (headerValue == null)
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
            continue;
          }

          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          if(0 == reqRespCapture.getHdrValueLengthMode())//NoLimit
          {
            headerValue = encodeURL(headerValue,0);
          }
          else    // Fixed Length case
          {
            headerValue = encodeURL(headerValue,reqRespCapture.getHdrValueMaxLength());
          }

          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);

          if(3 == reqRespCapture.getCaptureLevel())
          {
            int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
            if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
            {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
            }
            else
            {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }
            if(NDHttpConditionStats.getHttpMonitorEnabled())
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap,headerName,headerValueForCondition);
          }
        }
      }

      // Below level 3 no pairs were appended, so the method returns before writing a 12 record.
      if(3 > reqRespCapture.getCaptureLevel())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      dumpMappingOfHdrNameIdWithValue(true);
      
    } 
    catch (NoSuchMethodException noSuchMethodException) 
    {
      if (ndHttpCptureTraceLevel > 5 || isNoSuchMethodExceptionGetHeadersDumped==false) {
        NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getSpecifiedHeadersForRequest", "NoSuchMethodException occured in getSpecifiedHeadersForRequest.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getSpecifiedHeadersForRequest", "Exception occured in getSpecifiedHeadersForRequest.....", e);
    }
  }

  /**
   * Play counterpart. For each configured name it scans the whole map for a case-sensitive key
   * match and appends every non-null array element, encoded, as a type-12 pair. It saves the
   * condition value after each matching entry. The closing 12 record is written whether or not
   * anything matched.
   */
  private static void getSpecifiedHeadersForRequestForPlay(Map reqHeaderMap, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getSpecifiedHeadersForRequestForPlay() called. Going to dump specified headers for request");

    String headerValue = null;
    String headerValueForCondition = null;

    try
    {
      for (int i = 0; i < reqRespCapture.getHdrList().size(); i++) {
        String headerName = reqRespCapture.getHdrList().get(i);
        Iterator<Map.Entry<String, String[]>> entries = reqHeaderMap.entrySet().iterator();

        while (entries.hasNext()) {

          int j = 0;
          Map.Entry<String, String[]> entry = entries.next();
          String headerName1 = entry.getKey();

          if (headerName.equals(headerName1)) {
            String values[] = entry.getValue();
	    if (values == null) continue;
            while (j < values.length) {
              headerValue = values[j];
              if (headerValue == null) {
                if (ndHttpCptureTraceLevel > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
                j++;
                continue;
              }
              if (NDHttpConditionStats.getHttpMonitorEnabled())
                headerValueForCondition = headerValue;

              int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
              if (0 == reqRespCapture.getHdrValueLengthMode())//NoLimit
              {
                headerValue = encodeURL(headerValue, 0);
              } else    // Fixed Length case
              {
                headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());
              }

              if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
                appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
              } else {
                int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
                appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
              }
              j++;
            }
            if (NDHttpConditionStats.getHttpMonitorEnabled())
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
          }
        }
      }
      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getSpecifiedHeadersForRequestForPlay", "Exception occured in getSpecifiedHeadersForRequest.....", e);
    }
  }

  /**
   * Processes the configured response header names, reading values through getHeaders when
   * present, else the single getHeader value. Each non-null value is encoded and given to
   * NDRespHeaderDataBT; at capture level 1 nothing more is done with it, otherwise it is appended
   * as a type-13 pair. The condition value is reset for each name, so a targeted name with no
   * value stores null in its slot. The 13 record is skipped at level 1.
   */
  private static void getSpecifiedHeadersForResponse(Object httpServletResponseObj, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getSpecifiedHeadersForResponse() called. Going to dump specified headers for response");
    
    String headerValue = null;
    String headerValueForCondition = null;
    Collection<String> allHeaderValues = null;

    try
    {
      Method getHeaders = null;
      Method getHeader = null;
      try {
        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);
      } catch (NoSuchMethodException nse) {
          if (ndHttpCptureTraceLevel > 3 || isNoSuchMethodExceptionGetHeadersDumped ==false)  {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse);
        	  isNoSuchMethodExceptionGetHeadersDumped = true;
          }
      }
      
      try {
        getHeader = httpServletResponseObj.getClass().getMethod("getHeader", String.class);
      } catch (NoSuchMethodException nse) {
          if (ndHttpCptureTraceLevel > 3 || isNoSuchMethodExceptionGetHeaderDumped ==false)  {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeader API is not found", nse);
        	  isNoSuchMethodExceptionGetHeaderDumped = true;
          }
      }
     
      for(int i=0; i < reqRespCapture.getHdrList().size();i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);
        headerValueForCondition = null;
        if(null != getHeaders)
        {
          try
          {
            allHeaderValues = (Collection<String>) getHeaders.invoke(httpServletResponseObj, headerName); 
          } 
          catch(ClassCastException cce)
          {
            continue;
          } 
          Iterator<String> itr = allHeaderValues.iterator();
          while(itr.hasNext())
          { 
            headerValue = itr.next();
            
            if (headerValue == null) {
              if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
              continue;
            }
            
            if(NDHttpConditionStats.getHttpMonitorEnabled())
                 headerValueForCondition = headerValue;

            int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
            if(0 == reqRespCapture.getHdrValueLengthMode()) //NoLimit
            {
              headerValue = encodeURL(headerValue,0);
            }
            else    // Fixed Length case
            {
              headerValue = encodeURL(headerValue,reqRespCapture.getHdrValueMaxLength());
            }
            NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);

            if(1 == reqRespCapture.getCaptureLevel())
            { 
              if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
              continue;
            }
            
            if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
            {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
            }
            else
            {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
            }  
          }
        } 
        else if(null != getHeader)
        {
          try
          {
            headerValue = (String) getHeader.invoke(httpServletResponseObj,headerName);           
          } 
          catch(ClassCastException cce)
          {
            continue;
          }
          if (headerValue == null)
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            continue;
          }
          
          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
          if(0 == reqRespCapture.getHdrValueLengthMode())//NoLimit
          {
            headerValue = encodeURL(headerValue,0);          
          }
          else    // Fixed Length case
          {
            headerValue = encodeURL(headerValue,reqRespCapture.getHdrValueMaxLength());
          }
         
          NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
          
          if(1 == reqRespCapture.getCaptureLevel())
          { 
            if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
            continue;
          }
          
          if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
          {
            appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
          }
          else
          {
            int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
          }
        } 
        else 
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getSpecifiedHeadersForResponse - cannot capture response headers. Servlet API doesn't support it");
        }
        if(NDHttpConditionStats.getHttpMonitorEnabled()) 
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap,headerName,headerValueForCondition);
      }
      
      if(1 == reqRespCapture.getCaptureLevel())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
          dumpMappingOfHdrNameIdWithValue(false);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getSpecifiedHeadersForResponse", "Exception occured in getSpecifiedHeadersForResponse.....", e);
    }
  }

  /**
   * Play counterpart over a map of name to a single String value. Every entry is compared with
   * each configured name, entries that do not match are passed over as null, and a match is
   * encoded and appended as a type-13 pair. Level 1 is not checked here because
   * dumpHttpRespHeadersForPlay returns before calling this method at that level.
   */
  private static void getSpecifiedHeadersForResponseForPlay(Map resheadermap, NDHttpReqRespCaptureSettings reqRespCapture) throws NoSuchMethodException
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: getSpecifiedHeadersForResponse() called. Going to dump specified headers for response");

    String headerValue = null;
    String headerValueForCondition = null;
    try
    {

      for(int i=0; i < reqRespCapture.getHdrList().size();i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);
        Iterator<Map.Entry<String, String>> entries = resheadermap.entrySet().iterator() ;
        headerValueForCondition = null;
        while(entries.hasNext()) {
          Map.Entry<String, String> entry = entries.next();
          String headerName1 = entry.getKey();
          headerValue = null;
          if(headerName.equals(headerName1))
          { headerValue = entry.getValue();
          }
          if (headerValue == null)
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            continue;
          }

          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;
          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);
          if(0 == reqRespCapture.getHdrValueLengthMode())//NoLimit
          {
            headerValue = encodeURL(headerValue,0);
          }
          else    // Fixed Length case
          {
            headerValue = encodeURL(headerValue,reqRespCapture.getHdrValueMaxLength());
          }

          if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
          {
            appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
          }
          else
          {
            int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
          }
        }
        if(NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap,headerName,headerValueForCondition);
      }
      dumpMappingOfHdrNameIdWithValue(false);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getSpecifiedHeadersForResponseForPlay", "Exception occured in getSpecifiedHeadersForResponse.....", e);
    }
  }

  /**
   * Writes the pair buffer as "12,<trxId>,<pairs>\n" for requests, or with 13 for responses,
   * dropping the final separator. Example: trxId 77 and buffer "4:9|5:<abc>|" give
   * "12,77,4:9|5:<abc>\n". With an empty buffer the length is -1, so no pairs are copied and the
   * newline overwrites the comma after the trxId. The buffer is cleared afterwards.
   */
  private static void dumpMappingOfHdrNameIdWithValue(boolean isRequest)
  {
    try
    {
      StringBuilder sb = NDSys.methodRecord.get();
      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      sb.setLength(0);
      if(isRequest)
        sb.append("12,");
      else
        sb.append("13,");
      sb.append(NDSys.getTrxId()).append(',');
      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) 
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      int headerNameValueIdLength = headerNameValueId.get().length()-1; //To Remove Last Separator 
      for(int i=0; i < headerNameValueIdLength; i++)
      {
        byteRecord[i+sbLength] = (byte)headerNameValueId.get().charAt(i);
        count++;
      }

      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Dumping mapping record of header name Id with header value: " + sb.toString() + headerNameValueId.get().toString());
      byteRecord[sbLength+headerNameValueIdLength] = '\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
      headerNameValueId.get().setLength(0);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpMappingOfHdrNameIdWithValue", "Exception occured in dumpMappingOfHdrNameIdWithValue.....", e);
    }
  }

  /**
   * Uses the same layout as dumpMappingOfHdrNameIdWithValue with the tag 18, but the pairs can
   * outgrow the thread's byte array. Before use, the array is removed from NDSys.byteArray and
   * fetched again. If the pairs do not fit, a larger array is allocated for this call only and is
   * not stored back. Example: an 8192-byte array and 10000 pair chars give 16384.
   */
  private static void dump18Record() //dumps the collected name/value entries as an 18 record
  {
    try
    {
      StringBuilder sb = NDSys.methodRecord.get();
      NDSys.byteArray.remove();
      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      sb.setLength(0);
      sb.append("18"); 
      sb.append(",").append(NDSys.getTrxId()).append(',');
      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) 
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      int headerNameValueIdLength = headerNameValueId.get().length()-1; //To Remove Last Separator 
      int currLength = byteRecord.length;
      int targetLength = currLength;
      // Use a larger buffer when the collected data does not fit
      if(currLength <= headerNameValueIdLength)
      {
         // Doubling starts from the current array length, so the result is the first doubling of
         // it that exceeds the pair length plus 1. The prefix is then copied again because the new
         // array starts empty.
         do
         {
           targetLength = 2*targetLength;
         }
         while(targetLength <= headerNameValueIdLength+1);

         byte b2[] = new byte[targetLength];
         byteRecord = b2;
         count = 0;
         for (int i = 0; i < sbLength; i++) 
         {
           byteRecord[i] = (byte) sb.charAt(i);
           count++;
         }
      }

      for(int i=0; i < headerNameValueIdLength; i++)
      {
        byteRecord[i+sbLength] = (byte)headerNameValueId.get().charAt(i);
        count++;
      }

      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Dumping 18 record of header name Id with header value: " + sb.toString() + headerNameValueId.get().toString());
      byteRecord[sbLength+headerNameValueIdLength] = '\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
      headerNameValueId.get().setLength(0);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dump18Record", "Exception occured in dump18Record.....", e);
    }
  }

  /**
   * Flushes headerNameValueId2Specific with the same prefix, trim and growth steps as
   * dump18Record, then clears that buffer. Unlike dump18Record, it is public.
   */
  public static void dump17Record() //dumps the session attribute entries; the record is written with type 19
  {
    try
    {
      StringBuilder sb = NDSys.methodRecord.get();
      NDSys.byteArray.remove();
      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      sb.setLength(0);
      sb.append("19"); 
      sb.append(",").append(NDSys.getTrxId()).append(',');
      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) 
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      int headerNameValueIdLength = headerNameValueId2Specific.get().length()-1; //To Remove Last Separator 
      int currLength = byteRecord.length;
      int targetLength = currLength;
      // Use a larger buffer when the collected data does not fit
      if(currLength <= headerNameValueIdLength)
      {
         do
         {
           targetLength = 2*targetLength;
         }
         while(targetLength <= headerNameValueIdLength+1);

         byte b2[] = new byte[targetLength];
         byteRecord = b2;
         count = 0;
         for (int i = 0; i < sbLength; i++) 
         {
           byteRecord[i] = (byte) sb.charAt(i);
           count++;
         }
      }

      for(int i=0; i < headerNameValueIdLength; i++)
      {
        byteRecord[i+sbLength] = (byte)headerNameValueId2Specific.get().charAt(i);
        count++;
      }

      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Dumping 17 record of header name Id with header value: " + sb.toString() + headerNameValueId2Specific.get().toString());
      byteRecord[sbLength+headerNameValueIdLength] = '\n';
      count++;
      NDDataDispatcher.dumpData(byteRecord, count);
      headerNameValueId2Specific.get().setLength(0);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dump17 Record", "Exception occured in dump17 Record.....", e);
    }
  }    

  /**
   * Because it is static synchronized, lookup and assignment happen under the class lock, and two
   * threads cannot give the same string two ids. A new string gets the next id and is announced as
   * "6,<string>,<id>\n"; "Host" as the first entry gives "6,Host,1\n". Values arrive here
   * URL-encoded, so a comma appears as %2C, but header names are written as given.
   */
  private static synchronized int getIDAndDumpHttpMetaRecord(String headerNameOrValue) 
  {
    //验证http头名称或headervalue存在。如果存在，只返回其id。
    Integer headerNameOrValueID = headerNameValueMap.get(headerNameOrValue);
    if (null != headerNameOrValueID) 
    {
      if(ndHttpCptureTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Returning without dumping 6 Record for " + headerNameOrValue + ", as it is already dumped");
      return headerNameOrValueID;
    }

    try 
    {
      headerNameOrValueID = createHeaderNameValueMap(headerNameOrValue);

      StringBuilder sb = NDSys.methodRecord.get();
      sb.setLength(0);
      sb.append("6,").append(headerNameOrValue).append(',').append(headerNameOrValueID).append("\n");
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpCapture: Dumping 6 Record : " + sb.toString());

      int len = sb.length();
      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      for (int i = 0; i < len; i++) 
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      NDDataDispatcher.dumpData(byteRecord, count);
    } 
    catch (Exception e) 
    { 
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "getIDAndDumpHttpMetaRecord","Exception occured in getIDAndDumpHttpMetarecord.....", e);
    }
    // If writing the record fails, the id is still returned because the map entry was made first.
    // The 6 record for that string is then not written again by this method.
    return headerNameOrValueID;
  }

  /**
   * Cuts the value to maxlength characters when maxlength is nonzero and smaller than the value's
   * length, then URL-encodes it with the one-argument URLEncoder.encode, which uses the platform
   * default charset. The cut happens before encoding, so the result can be longer than maxlength:
   * "a/b/c" with limit 3 becomes "a/b" and then "a%2Fb". A null header throws
   * NullPointerException.
   */
  public static String encodeURL(String header, int maxlength)
  {
    int headerLength = header.length();
    if((maxlength == 0) || (headerLength <= maxlength))
      return URLEncoder.encode(header);
    else
      header = header.substring(0, maxlength);
    return URLEncoder.encode(header);
  }
  /**
   * Assigns the next id and records it. It is private and called only from
   * getIDAndDumpHttpMetaRecord after that method's lookup misses; being static synchronized, it
   * uses the same class lock.
   */
  private static synchronized int createHeaderNameValueMap(String headerNameOrValue) 
  {
    httpHeaderNameOrValueId++;
    headerNameValueMap.put(headerNameOrValue, httpHeaderNameOrValueId);
    return httpHeaderNameOrValueId;
  }

  /* USed to store the Id of HTTP Headers name and values for each HTTP request at Time of HTTP Request */
  static ThreadLocal<StringBuilder> headerNameValueId = new ThreadLocal<StringBuilder>() //to get id's in StringBulider
  {
    // Each thread gets its own builder with 16384 chars of initial capacity, so concurrent
    // requests never mix pairs. The builder is reused across requests on the same thread, which is
    // why the capture paths clear it before filling it.
    @Override protected StringBuilder initialValue() 
    {
      return new StringBuilder(16384);
    }
  };
    /**
     * Second per-thread buffer, for typed session and custom-data entries, flushed by
     * dump17Record. Keeping it apart from the pair buffer means a 12 or 18 flush never carries
     * typed entries.
     */
    static ThreadLocal<StringBuilder> headerNameValueId2Specific = new ThreadLocal<StringBuilder>() //to get id's in StringBulider
    {
        @Override protected StringBuilder initialValue()
        {
            return new StringBuilder(16384);
        }
    };
  /**
   * Per-thread condition values, indexed by the slots in NDHttpConditionStats' header maps. It
   * starts with 16 slots, grows through checkSizeHttpHdrValueForConditions, and is passed whole to
   * evaluateConditionAndUpdateCount.
   */
  static ThreadLocal<String[]> tlHttpStatsHdrValueArr = new ThreadLocal<String[]>() 
  {
    @Override protected String[] initialValue() 
    {
      return new String[16];
    }
  };

  static ThreadLocal<ArrayList<String>> duplicateHdrs = new ThreadLocal<ArrayList<String>>() //header names with several values already processed
  {
    @Override protected ArrayList<String> initialValue()
    {
      // contains is a linear scan over the multi-valued names already seen in the current request.
      return new ArrayList<String>();
    }
  };
  
  /**
   * Adds an inline type-12 pair for a name and value supplied by the caller, with the name
   * prefixed by "$". A null name or value is ignored. The value is trimmed to the field limit but
   * not URL-encoded here.
   */
  public static void handleConditionMonitorReqForMetadata(String hdrName, String hdrVal)
  {
    try
    {
      if(null == hdrVal || null == hdrName)
      {
        if (ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue,"","","handleConditionMonitorReqForMetadata method called.. Ignoring due to null value found.");
        return;
      }
      if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue,"","","handleConditionMonitorReqForMetadata method called.. where headerName : " + hdrName + " hdrVal : " + hdrVal);    
      int headerNameId = getIDAndDumpHttpMetaRecord(PREFIX_COOKIE_HEADER+hdrName);
      appendHeaderNameIdAndValue(headerNameId, hdrVal, 12);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture","handleConditionMonitorReqForMetadata","Exception  ",e);

    }
  }
  
  /**
   * Encodes the value with no length limit and interns the name. A type of 0 or more makes a typed
   * mode-0 entry in the second buffer. A type of -1 or below makes an inline pair, flushed as an
   * 18 record when the buffer fills.
   */
  public static void createMetaRecordForHttpSessionAttr(String name, String value, int type)
  {
      value = encodeURL(value, 0);

      int headerNameId = getIDAndDumpHttpMetaRecord(name);
      if(type > -1)
      {
          appendHeaderNameIdAndValue2SpecificSessAttr(headerNameId, type, value);
      }                                     
      else
          appendHeaderNameIdAndValue(headerNameId, value, 18);
  }

    /**
     * Same as the three-argument form, except that typed entries carry the given mode and, for
     * modes 1 and 2, the method id and the sequence number.
     */
    public static void createMetaRecordForHttpSessionAttr(String name, String value, int type, int mode, int mid)
    {
        value = encodeURL(value, 0);

        int headerNameId = getIDAndDumpHttpMetaRecord(name);
        if(type > -1)
        {
            appendHeaderNameIdAndValue2SpecificSessAttr(headerNameId, type, value, mode, mid);
        }
        else
            appendHeaderNameIdAndValue(headerNameId, value, 18);
    }

    /**
     * Example: if MAX_FIELD_VALUE_LENGTH were 100, a value of 97 or more chars keeps its first 97
     * and gains "...", giving exactly 100 chars, while a 96-char value passes unchanged. A value
     * of exactly 97 chars therefore grows by 3.
     */
    private static String checkAndTrimValueUptoMaxChar(String headerValue)
    { //truncates values that reach NDSessionCaptureSettings.MAX_FIELD_VALUE_LENGTH - 3 characters
        int headerLen = headerValue.length();
        NDSessionCaptureSettings ndSessionSettings = NDSettings.ndSessionSettings;
        int maxChar = NDSessionCaptureSettings.MAX_FIELD_VALUE_LENGTH - 3;
        if(maxChar <= headerLen)
        {
            headerValue = headerValue.substring(0, maxChar) + "...";
        }
        return headerValue;
    }
    /**
     * Returns true when the projected length reaches MAX_RECORD_VALUE_LENGTH. Callers pass the
     * current length plus the entry's expected size, so the flush happens before the entry that
     * would cross the limit. An entry larger than the limit still goes into an empty buffer,
     * because callers flush only non-empty ones.
     */
    private static boolean validateIsNeedToDumpNow(int currLength)
    { //to be used before adding data in StringBuilder
        NDSessionCaptureSettings ndSessionSettings = NDSettings.ndSessionSettings;
        if(currLength >= NDSessionCaptureSettings.MAX_RECORD_VALUE_LENGTH)
        {
            return true;
        }
        return false;
    }

}

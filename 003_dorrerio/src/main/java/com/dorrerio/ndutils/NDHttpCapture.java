package com.dorrerio.ndutils;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDReqHeaderDataBT;
import com.dorrerio.ndutils.bt.NDRespHeaderDataBT;
import com.dorrerio.ndutils.cookie.NDCookieStats;
import com.dorrerio.ndutils.session.NDCustomDataHeader;
import com.dorrerio.ndutils.session.NDSessionCapture;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDHttpCapture
{
  
  /**
   * Shared across threads, which is why a concurrent map is used. It maps each header name, or
   * each value from the configured header set, to the numeric id written in the type 6 meta
   * records.
   */
  public static ConcurrentHashMap<String, Integer> headerNameValueMap = new ConcurrentHashMap<>(25);
  /**
   * The counter used to assign new ids. It is a plain static, so increments are not atomic by
   * themselves.
   */
  private static int httpHeaderNameOrValueId = 0; // this is used to generate the id for head name/value.
  private static long uriID = 0;
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderDumped = false;
  private static boolean isNoSuchMethodExceptionGetHeaderNamesDumped = false;
  private static boolean isSecurityException = true;
  private static final String PREFIX_COOKIE_HEADER = "$";
  private static final String[] allResponseHeaders = {"Cache-Control", "Connection", "Date", "Pragma",
      "Transfer-Encoding", "Accept-Ranges", "Location", "Server", "Content-Length", "Content-Type", "Expires",
      "Last-Modified", "Content-Disposition", "WL-Result"};
  
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
  
  /**
   * Writes one type 6 meta record for every cached name or value, so a reader can rebuild the
   * whole id table.
   */
  static void dumpCachedHTTPHeadersRecord() 
  {
     Iterator i = headerNameValueMap.entrySet().iterator();  // Get an iterator
     while (i.hasNext()) 
      {
          Map.Entry me = (Map.Entry)i.next();
          dumpHTTPMetaRecord(String.valueOf(me.getKey()), (Integer)me.getValue());
      }
    
  }
  
  /**
   * Emits "6,{name},{id}\n" through the thread's reusable buffers. For example, name "Server" with
   * id 4 gives the 9 bytes "6,Server,4\n".
   */
  private static void dumpHTTPMetaRecord(String HeaderName, int HeaderNameId) 
  {
    try
    {
      // format for the meta data record: 6,{headerNameOrValue},{id}
      
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
     
      // The builder is a per-context buffer that other records reuse, so it has to be cleared
      // before writing.
      sb.setLength(0);
      sb.append('6');
      sb.append(',');
      sb.append(HeaderName);
      sb.append(',');
      sb.append(HeaderNameId); 
      sb.append("\n");
      
      int len = sb.length();
      
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Dumping HTTPMetaRecord: " + sb.toString());
      
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;
      for (int i = 0; i < len; i++) {
              // Each char is narrowed to one byte, so characters above 0xFF lose their high bits.
              // The byte array must be at least as long as the record.
              byteRecord[i] = (byte)sb.charAt(i);
              count++;
        }
      NDDataDispatcher.dumpData(byteRecord, count);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHTTPMetaRecord", "Exception occured in dumpHTTPMetaRecord.....", e);
    }
  }
  
  public static void dumpHttpRequest(long startTime, String uri, String queryParam, Object httpServletRequest)
  {
    try
    {
      // Flowpaths started under an earlier test run are not recorded once the run number changes.
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        return;
      }

      int fpSeqId  = NDSys.getThreadLocalServiceMethodDepth();
    
      // Only the outermost service call, depth 1, records the request. Nested dispatches would
      // otherwise produce duplicate records.
      if(fpSeqId != 1)
      {
        if(NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Returning without dumping http request record as it service depth is not 1. " + "flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: " + NDSys.getThreadLocalServiceMethodDepth());
        return;
      }
      
      // Nothing to dump when no start time was recorded
      if(startTime == 0) 
      {
        return ;
      }
      
      // Getting the category of the thread
      byte category = 10;
      if(null != NDTransactionManager.getContext().getBTObj())
        category = NDTransactionManager.getContext().getBTObj().getbtcategory();
      
      if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId() );
      NDHttpReqRespCaptureSettings reqCapture = null;
      
      if(NDHttpConditionStats.getHttpMonitorEnabled())
      {
         // Clears header values left over from the previous request on this thread before
         // conditions are evaluated again.
         for(int i = 0; i <NDTransactionManager.getContext().getHttpStatsHdrValueArr().length; i++)
           NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i] = null;
      }
  
      if (NDSys.getThreadLocalLogCompleteFlowPath()) // Log full flowpath
      {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
              reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
      } 
      else if (NDSys.isLogLevelOneFpMethod())
      {
        // Full capture settings are used at level one when the category is not 10, the flowpath
        // was already forced, or the monitor keeps every transaction. Otherwise the L1 settings
        // apply if their level is above 0.
        if ((reqCapture ==null) &&((category != 10) || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys())  
            || NDBTMonitor.isNotToDisacrdAnyTransaction())&& (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0))
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        
        if ((reqCapture ==null) && (NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getCaptureLevel() > 0))
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqL1FPSettings();
      }
      
      // The name/value id buffer is shared by several record types, so it is emptied before
      // request headers append to it.
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
    
     // Headers are read at capture level 3, or whenever BT rules need request headers.
     if(null != reqCapture && ((3 == reqCapture.getCaptureLevel()) || (NDBTRuleExecutor.isBTfromRequestHeader)))
      {
       // Undertow exchanges do not implement the servlet API, so headers go through the reflective
       // path. Cookie, condition and session capture below are skipped for them.
       if(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange"))
       {
         dumpHttpReqHeadersForUndertow(httpServletRequest, reqCapture);
       }
       else
         dumpHttpReqHeaders(httpServletRequest, reqCapture);
      }
  
      if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDSettings.ndCookieSettings.isCookieMonEnabled : " +NDSettings.ndCookieSettings.isCookieMonEnabled());
      if(NDSettings.ndCookieSettings.isCookieMonEnabled() && !(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
       NDCookieStats.handleCapturedCookies(httpServletRequest);

      if(NDHttpConditionStats.getHttpMonitorEnabled() && (NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0) && !(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
      {
        saveRequestHttpHdrValueForConditons(httpServletRequest);
      }
      
      if(NDHttpConditionStats.getHttpMonitorEnabled()) 
      {
        // The buffer is cleared here before conditions are evaluated, so the length check that
        // follows only sees what evaluation appended.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        NDHttpConditionStats.evaluateConditionAndUpdateCount(NDTransactionManager.getContext().getHttpStatsHdrValueArr(), Thread.currentThread().getId());
      }

      // A length above 1 means at least one entry exists beyond an empty separator.
      if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 1 && NDTransactionManager.getContext().isLogHttpConditionFlowpath())
      {
        dumpMappingOfHdrNameIdWithValue(true);
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0); 
      }
      
      // To capturing key:value pair from session attributes
      if(NDSettings.ndSessionSettings.isSessionAttrCapturingEnabled())
      {
         // Session capture writes into the same buffer, so it must start empty to keep data out of
         // the type 18 record.
         NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
         if(!(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
           NDSessionCapture.handleCapturedSessionAttributes(httpServletRequest);
                 
         if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 0)
         {
           dump18Record();
           NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
         }
         
         if(NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0)
         {
           dump17Record();
           NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
         }
      }
      
      // To capturing key:value pair from custom headers
      if(NDSettings.ndSessionSettings.isCustomHeaderCapturing())
      {
         if(!(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
           NDCustomDataHeader.handleCapturedHttpHeaders(httpServletRequest); 
               
         if(NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0)
         {
           dump17Record();
           NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
         }
      }
      
      // To capturing key:value pair from request parameters
      if(NDSettings.ndSessionSettings.isCustomReqParameterCapturing())
      {
        NDCustomDataHeader.handleCapturedHttpReqParameter(queryParam); 
        
           if(NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0)
           {
             dump17Record();
             NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
           }
      }

      
            
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRequest", "Error in dumpHttpRequest", e);
    }
  }
  
  private static void getSpecifiedHeadersForRequestForUndertow(Object httpServerExchange, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForRequest() called. Going to dump specified headers for request");
    int headerNameId;
    String headerValue = null;
    String headerValueForCondition = null;
    
    try
    {
      Method getHeaders = httpServerExchange.getClass().getMethod("getRequestHeaders");
      Object headerMapReq = getHeaders.invoke(httpServerExchange);
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForRequestForUndertow headers : " +headerMapReq.toString());
      Method getHeaderNames = headerMapReq.getClass().getMethod("getHeaderNames");
      Object CollHttpString = getHeaderNames.invoke(headerMapReq);
      // Strip the surrounding square brackets from the collection's string form
      String data = CollHttpString.toString().substring(1,CollHttpString.toString().length() -1 );
      String headerNames[] = data.split(",");
      Method get = headerMapReq.getClass().getMethod("get", String.class);
        
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForRequestForUndertow headerNames length : " +headerNames.length);
      for (int i = 0; i < headerNames.length; i++)
      {
        Object HeaderValue;
        String headerName = headerNames[i].trim();

        HeaderValue = get.invoke(headerMapReq, headerName);
        if(HeaderValue != null)
        {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if(value != null)
          {
           // headerValue is declared outside the loop, so when element() returns null the value
           // from the previous header is kept rather than reset to null.
           headerValue = HeaderValue.toString();
          }
          if (headerValue == null)
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
            continue;
          }

          if(NDHttpConditionStats.getHttpMonitorEnabled()) 
          {
            headerValueForCondition = headerValue;
          }

          // Mode 0 passes a maximum length of 0 to encodeURL. Any other mode truncates to the
          // configured maximum length.
          if(0 == reqRespCapture.getHdrValueLengthMode())
            headerValue = encodeURL(headerValue, 0);
          else headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());
          
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);
          if(3 == reqRespCapture.getCaptureLevel())
          {
            headerNameId = getIDAndDumpHttpMetaRecord(headerName);
            // Values of headers outside the configured set go inline. Values of headers in the set
            // are replaced by an id, with a meta record written on first use.
            if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
            {
              // 12 tags request entries and 13 tags response entries.
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12); // 12 is number for request
            }
            else
            {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }

            if(NDHttpConditionStats.getHttpMonitorEnabled()) 
            {
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
            }
          }
        }  

        // This check sits inside the loop, so at capture levels below 3 the method returns after
        // the first header. At level 3 the mapping is dumped once per header rather than once
        // after the loop.
        if(3 > reqRespCapture.getCaptureLevel())
        {
          if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "" , "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
          return;
        }
        dumpMappingOfHdrNameIdWithValue(true);
      }
    } 
    catch (NoSuchMethodException noSuchMethodException)
    {
      // This is logged only once unless tracing is above 5, so a missing API does not flood the
      // log on every request.
      if(ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequestForUndertow", "NoSuchMethodException occured in getSpecifiedHeadersForRequest.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequestForUndertow", "Exception occured in getSpecifiedHeadersForRequest.....", e);
    }
  }
 
  private static void getSpecifiedHeadersForResponseForUndertow(Object httpServerExchange, NDHttpReqRespCaptureSettings reqRespCapture)   
  {
    if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForResponseForUndertow() called. Going to dump specified headers for response");
    int headerNameId;
    String headerValue = null;
    String headerValueForCondition = null;
    try
    {
      Method getHeaders = httpServerExchange.getClass().getMethod("getResponseHeaders");
      Object headerMapRes = getHeaders.invoke(httpServerExchange);
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForResponseForUndertow headerMap " +headerMapRes.toString());
      Method getHeaderNames = headerMapRes.getClass().getMethod("getHeaderNames");
      Object CollHttpString = getHeaderNames.invoke(headerMapRes);
      // Strip the surrounding square brackets from the collection's string form
      String data = CollHttpString.toString().substring(1,CollHttpString.toString().length() -1 );
      String headerNames[] = data.split(",");
      
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForResponseForUndertow length " +headerNames.length);
        
      Method get = headerMapRes.getClass().getMethod("get", String.class);

      for(int i = 0; i < headerNames.length; i++)
      {
        Object HeaderValue;
        String headerName = headerNames[i].trim();
      
       
        HeaderValue = get.invoke(headerMapRes, headerName);
        if(HeaderValue != null)
        {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if(value != null)
          {
            // headerValue is not reset per header, so a header whose element() is null reuses the
            // previous header's value.
            headerValue = HeaderValue.toString();
          }

        if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
        if (headerValue == null)
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
          continue;
        }
        
        if(NDHttpConditionStats.getHttpMonitorEnabled()) 
        {
          headerValueForCondition = headerValue;
        }
        headerNameId = getIDAndDumpHttpMetaRecord(headerName);
        
        //Process the value for length based on configuration
        if(0 == reqRespCapture.getHdrValueLengthMode())
          headerValue = encodeURL(headerValue, 0);
        else headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);

        // At level 1 headers still feed BT creation, but nothing is appended for the flowpath
        // record.
        if(1 == reqRespCapture.getCaptureLevel())
        {

          if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "" , "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");

          continue;
        }
         
        if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
        {
          appendHeaderNameIdAndValue(headerNameId, headerValue, 13); // 13 is number for response
        }
        else
        {
          int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
          appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
        }
        }
        
        // This runs for every header, including those whose lookup returned null, so it can act on
        // a value left over from an earlier header.
        if (headerValue == null)
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
        }
        else
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForResponseForUndertow - cannot capture response headers. Servlet API doesn't support it");
          
          if(NDHttpConditionStats.getHttpMonitorEnabled()) 
          {
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
          }
        } 
        }
      
      // Level 1 leaves nothing to dump. Otherwise the response mapping is written once after all
      // headers.
      if(1 == reqRespCapture.getCaptureLevel())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "" , "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
        dumpMappingOfHdrNameIdWithValue(false);
    }
    catch (NoSuchMethodException | IllegalAccessException nse)
    {
      
      // This shares the flag used by the request side, so whichever side fails first suppresses
      // the later message at trace levels 3 and below.
      if(ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeadersDumped)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForResponseForUndertow", "getHeaders API is not found", nse);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForResponseForUndertow", "Exception occured in getSpecifiedHeadersForResponse.....", e);
    }
  }
}

/*
 * Turns HTTP request and response data into text records for NDDataDispatcher.dumpData. Each
 * distinct header name or value gets an integer id from headerNameValueMap and a one-time "6" meta
 * record. Per-request pairs collect in the transaction context's StringBuilders and are flushed as
 * "12" (request), "13" (response), "18" or "19" records. The public entry points first require the
 * thread's test run to match the current one and the service depth to be 1. They then choose full
 * or L1 capture settings and route to servlet, Undertow or Play readers. Header values also feed
 * BT creation, tag resolution and the per-thread condition array evaluated through
 * NDHttpConditionStats.
 */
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
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Collections;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import java.net.URLEncoder;
import java.util.ArrayList;

//class to dump data corresponding to header captured
/*
 * Captures HTTP request and response header names and values, encodes them, and records
 * them for the BT and condition-statistics logic.
 */
/**
 * Dumps and saves HTTP request and response header values for play and condition statistics.
 *
 * Captures HTTP request and response headers and status codes, and writes them into the
 * per-transaction buffers.
 */
public class NDHttpCapture
{

  /**
   * Process-wide dictionary from a header name or value string to the integer id written in its
   * "6" meta record. Every thread shares it and nothing in this class removes entries. New entries
   * are only added through the synchronized createHeaderNameValueMap. Lookups use the exact
   * string, so "Accept" and "accept" get separate ids, and ConcurrentHashMap rejects a null key.
   */
  public static ConcurrentHashMap<String, Integer> headerNameValueMap = new ConcurrentHashMap<String, Integer>(25);
  /**
   * Incremented before each use, so the first id handed out is 1 and ids rise by one per new
   * string; it is read and written only inside createHeaderNameValueMap under the class lock.
   */
  private static int httpHeaderNameOrValueId = 0; // this is used to generate the id for head name/value.
  private static long uriID = 0;

  

  /**
   * Shared by many reflective readers below: once any of them logs a missing-method error, the
   * others stay silent unless the trace level is high enough, so a container without these methods
   * does not fill the error log on every request.
   */
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  /**
   * Same once-only logging flag, but for a missing getHeader(String) on the response object.
   */
  private static boolean isNoSuchMethodExceptionGetHeaderDumped = false;
  /**
   * Same once-only logging flag, for a missing getHeaderNames() on the response object.
   */
  private static boolean isNoSuchMethodExceptionGetHeaderNamesDumped = false;
  /**
   * Starts true so the first SecurityException from making the status getter accessible is logged;
   * it is then set false, and later ones are logged only when the BCI error log level is above 2.
   */
  private static boolean isSecurityException = true;
  private static final String PREFIX_COOKIE_HEADER = "$";
  // Headers probed one by one when the response cannot list its header names
  private static final String[] allResponseHeaders = {"Cache-Control", "Connection", "Date", "Pragma",
          "Transfer-Encoding", "Accept-Ranges", "Location", "Server", "Content-Length", "Content-Type", "Expires",
          "Last-Modified", "Content-Disposition", "WL-Result"};
  /**
   * Copied from the capture settings once, when the class initializes; the field is public and not
   * final, so it changes only if other code assigns it. Higher values switch on more trace lines,
   * with most per-header tracing above 4.
   */
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();
  
  /**
   * Writes a "6" meta record for every entry now in headerNameValueMap, reusing the existing ids
   * instead of creating new ones. Iteration over a ConcurrentHashMap is weakly consistent, so
   * entries another thread adds during the loop may or may not be written.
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
   * Builds the line "6,<name>,<id>\n" in the context's shared StringBuilder. It copies that line
   * into the context's byte array one char at a time, narrowing each char to its low byte, and
   * hands exactly that many bytes to NDDataDispatcher.dumpData. If the byte array is shorter than
   * the line, the copy throws and the catch logs the error without dumping anything.
   */
  private static void dumpHTTPMetaRecord(String HeaderName, int HeaderNameId) 
  {
    try
    {
      // format for the meta data record: 6,{headerNameOrValue},{id}
      
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
     
      // The builder is reused for every record on this thread, so it must be emptied first or the
      // previous record's text would lead this one.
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
      // count ends equal to len and is the number of bytes passed on, so stale bytes past it in
      // the reused array are never sent.
      for (int i = 0; i < len; i++) {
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
  
  /**
   * Request-side entry point. It drops the call unless the thread's test run matches the current
   * one and the service depth is 1, and it returns when startTime is 0. It then picks capture
   * settings and dumps headers through the servlet or Undertow reader. After that it runs cookie,
   * condition, session-attribute, custom-header and request-parameter capture, each working on the
   * context buffers HeaderNameValueId and HeaderNameValueId2Specific, which is why they are
   * cleared between steps. Any exception is logged and ends the remaining steps.
   */
  public static void dumpHttpRequest(long startTime, String uri, String queryParam, Object httpServletRequest)
  {
    try
    {
      // A thread whose local test run number differs from the current run belongs to an older run,
      // so nothing is recorded for it.
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        return;
      }

      int fpSeqId  = NDSys.getThreadLocalServiceMethodDepth();
    
      // Only the call at service depth 1 continues; a call at any other depth returns here, so
      // deeper service methods in the same flowpath do not write a request record again.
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
      // Without a BT object the category stays 10, one of the values the settings choice below
      // tests.
      if(null != NDTransactionManager.getContext().getBTObj())
        category = NDTransactionManager.getContext().getBTObj().getbtcategory();
      
      if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: dumpHttpRequest() method starts. uri = " + uri + ", queryParam = " + queryParam + " flowpathID=" + NDSys.getTrxId() );
      NDHttpReqRespCaptureSettings reqCapture = null;
      
      // The per-thread condition value array is reused across requests; clearing every slot first
      // keeps values saved for an earlier request out of this request's evaluation.
      if(NDHttpConditionStats.getHttpMonitorEnabled())
      {
         for(int i = 0; i <NDTransactionManager.getContext().getHttpStatsHdrValueArr().length; i++)
           NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i] = null;
      }
  
      // Settings choice. A complete-flowpath thread uses the full settings when their capture
      // level is above 0. On a level-one flowpath, the full settings are used when the category is
      // not 10, the first-tier flowpath is already forced, or NDBTMonitor says nothing is
      // discarded. Failing that, the L1 settings are used when their level is above 0. Example:
      // category 10, not forced, discard allowed and L1 level 2 gives the L1 settings. In every
      // other case reqCapture stays null and no headers are dumped.
      if (NDSys.getThreadLocalLogCompleteFlowPath()) // Log full flowpath
      {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0)
              reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
      } 
      else if (NDSys.isLogLevelOneFpMethod())
      {
        if ((reqCapture ==null) &&((category != 10) || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys())  
            || NDBTMonitor.isNotToDisacrdAnyTransaction())&& (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0))
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        
        if ((reqCapture ==null) && (NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getCaptureLevel() > 0))
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqL1FPSettings();
      }
      
      // Emptied so header pairs start from a clean buffer; the header readers append to it and
      // flush it as a "12" record.
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
    
     // Headers are read at capture level 3, or at any level when a BT rule is built from request
     // headers; below level 3 the reading only feeds BT creation and no pair is recorded.
     if(null != reqCapture && ((3 == reqCapture.getCaptureLevel()) || (NDBTRuleExecutor.isBTfromRequestHeader)))
      {
       // The Undertow exchange has no servlet getHeaders or getMethod, so it is routed by class
       // name to the reflective Undertow reader.
       if(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange"))
       {
         dumpHttpReqHeadersForUndertow(httpServletRequest, reqCapture);
       }
       else
         dumpHttpReqHeaders(httpServletRequest, reqCapture);
      }
  
      if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDSettings.ndCookieSettings.isCookieMonEnabled : " +NDSettings.ndCookieSettings.isCookieMonEnabled());
      // Cookie handling receives only non-Undertow objects; for an Undertow exchange it is
      // skipped.
      if(NDSettings.ndCookieSettings.isCookieMonEnabled() && !(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
       NDCookieStats.handleCapturedCookies(httpServletRequest);

      // Runs only when conditions name request headers; it fills the condition array from the
      // request whatever capture level was chosen above.
      if(NDHttpConditionStats.getHttpMonitorEnabled() && (NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0) && !(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
      {
        saveRequestHttpHdrValueForConditons(httpServletRequest);
      }
      
      if(NDHttpConditionStats.getHttpMonitorEnabled()) 
      {
        // The buffer is emptied before evaluation, so only what evaluateConditionAndUpdateCount
        // appends, working from the filled array and the thread id, can trigger the dump below.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        NDHttpConditionStats.evaluateConditionAndUpdateCount(NDTransactionManager.getContext().getHttpStatsHdrValueArr(), Thread.currentThread().getId());
      }

      // A length above 1 is needed because the mapping dump drops the last character, the trailing
      // separator; a single character would leave an empty body. The record is written only when
      // the context asks for the condition flowpath to be logged.
      if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 1 && NDTransactionManager.getContext().isLogHttpConditionFlowpath())
      {
        dumpMappingOfHdrNameIdWithValue(true);
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0); 
      }
      
      // To capturing key:value pair from session attributes
      if(NDSettings.ndSessionSettings.isSessionAttrCapturingEnabled())
      {
         // createMetaRecordForHttpSessionAttr appends type -1 entries to HeaderNameValueId and
         // typed entries to HeaderNameValueId2Specific. This block empties the first buffer, lets
         // the session capture run, and then flushes whatever each buffer holds: the first through
         // dump18Record and the second through dump17Record.
         NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
         if(!(httpServletRequest.getClass().getName().contains("io.undertow.server.HttpServerExchange")))
           NDSessionCapture.handleCapturedSessionAttributes(httpServletRequest);
                 
         if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 0)
         {
           dump18Record();
           NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
         }
         
         // Typed entries go out through dump17Record, and the buffer is emptied so the
         // custom-header step starts clean.
         if(NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0)
         {
           dump17Record();
           NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
         }
      }
      
      // To capturing key:value pair from custom headers
      if(NDSettings.ndSessionSettings.isCustomHeaderCapturing())
      {
         // Whatever the custom-header capture leaves in HeaderNameValueId2Specific is flushed at
         // once, so it is not carried into the request-parameter step.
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
        // Request parameters come from the queryParam string rather than the request object, so
        // this step runs for Undertow exchanges too.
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
  
  /**
   * Walks every header name the exchange's request header map reports, with every call made by
   * reflection. The settings decide value truncation, whether pairs are recorded (level 3 only)
   * and which headers are stored by value id. A missing method ends the whole read in the
   * NoSuchMethodException catch.
   */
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
      // The collection's string form, e.g. "[Host, Accept]", becomes "Host, Accept" once the
      // brackets are cut and then "Host" and " Accept" after the split; each name is trimmed in
      // the loop. An empty collection "[]" yields one empty name.
      String headerNames[] = data.split(",");
      // get(String) is looked up once and reused for every name.
      Method get = headerMapReq.getClass().getMethod("get", String.class);
        
      if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForRequestForUndertow headerNames length : " +headerNames.length);
      for (int i = 0; i < headerNames.length; i++)
      {
        Object HeaderValue;
        String headerName = headerNames[i].trim();

        HeaderValue = get.invoke(headerMapReq, headerName);
        // Reset per header so a header with no value does not reuse the previous header's value.
        headerValue = null;
        if(HeaderValue != null)
        {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if(value != null)
          {
           // Only the first element of the header's values is stored.
           headerValue = value.toString();
          }
          // A header with no first value is skipped entirely: no BT data, no pair and no condition
          // value.
          if (headerValue == null)
          {
            if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
            continue;
          }

          // The raw value is kept for the condition array before encoding changes it.
          if(NDHttpConditionStats.getHttpMonitorEnabled()) 
          {
            headerValueForCondition = headerValue;
          }

          // Length mode 0 keeps the full value; otherwise the value is cut to the maximum before
          // URL encoding, so the stored text can still be longer than the maximum. Example: with a
          // maximum of 5, "a b c d" is cut to "a b c" and encoded as "a+b+c".
          if(0 == reqRespCapture.getHdrValueLengthMode())
            headerValue = encodeURL(headerValue, 0);
          else headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());
          
          // BT data is fed at every capture level, which is how a BT rule on request headers works
          // below level 3.
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);
          // Only level 3 writes meta records and pairs; below it the header has still reached BT
          // data above.
          if(3 == reqRespCapture.getCaptureLevel())
          {
            headerNameId = getIDAndDumpHttpMetaRecord(headerName);
            // Names in the configured header set are recorded with a value id, their value getting
            // its own "6" record; every other header carries its trimmed value inline between
            // angle brackets.
            if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
            {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12); // 12 is number for request
            }
            else
            {
              // The value's own id is taken here, writing its "6" record the first time that exact
              // value is seen.
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }

            // Condition values are saved here only at capture level 3, and the unencoded value is
            // stored.
            if(NDHttpConditionStats.getHttpMonitorEnabled()) 
            {
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
            }
          }
        }  

      }

      // Below capture level 3 nothing was appended. At level 3 the mapping is dumped once after
      // the loop.
      if(3 > reqRespCapture.getCaptureLevel())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "" , "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      dumpMappingOfHdrNameIdWithValue(true);
    } 
    catch (NoSuchMethodException noSuchMethodException)
    {
      // Logged once per process unless the trace level is above 5; the flag is shared with the
      // other reflective readers.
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
 
  /**
   * Response counterpart of the Undertow request reader. It walks every header the response header
   * map reports and takes each header's first value. It feeds BT data at every level and, above
   * capture level 1, appends a "13" pair. The name's id is taken before the level check, so a "6"
   * record is written for each new name even at level 1.
   */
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
        headerValue = null;
        if(HeaderValue != null)
        {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if(value != null)
          {
            // Only the first element of the header's values is stored.
            headerValue = value.toString();
          }

        if(ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
        // A null value skips the header; the continue also bypasses the condition save that
        // follows the block.
        if (headerValue == null)
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
          continue;
        }
        
        if(NDHttpConditionStats.getHttpMonitorEnabled()) 
        {
          headerValueForCondition = headerValue;
        }
        // The id is taken from the raw name, before any level test, so the dictionary fills even
        // when pairs are not recorded.
        headerNameId = getIDAndDumpHttpMetaRecord(headerName);
        
        //Process the value for length based on configuration
        if(0 == reqRespCapture.getHdrValueLengthMode())
          headerValue = encodeURL(headerValue, 0);
        else headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

        // BT data gets the encoded value at every level, as on the request side.
        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);

        // At level 1 this continue leaves before the pair is appended and also before the
        // condition value is saved below.
        if(1 == reqRespCapture.getCaptureLevel())
        {

          if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "" , "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");

          continue;
        }
         
        // Same rule as on the request side: header-set members by value id, others inline.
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
        
        // This runs for every header, including those whose lookup returned null.
        if (headerValue == null)
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
        }
        else
        {
          if(ndHttpCptureTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue , "", "", "NDHttpCapture: getSpecifiedHeadersForResponseForUndertow - cannot capture response headers. Servlet API doesn't support it");
          
          // The condition value saved is the raw value kept before encoding; headers skipped at
          // level 1 never reach this point.
          if(NDHttpConditionStats.getHttpMonitorEnabled()) 
          {
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
          }
        } 
        }
      
      // Pairs appended above are flushed once as a "13" record; at level 1 nothing was appended,
      // so the method returns.
      if(1 == reqRespCapture.getCaptureLevel())
      {
        if(ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue , "" , "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
        dumpMappingOfHdrNameIdWithValue(false);
    }
    catch (NoSuchMethodException | IllegalAccessException nse)
    {
      
      // IllegalAccessException is treated like a missing method and logged under the same
      // once-only flag.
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

  /**
   * @param httpServerExchangeObj
   * @param reqResCapture
   */
   private static void getAllHeadersAndValuesForRequestForUndertow(Object httpServerExchangeObj, NDHttpReqRespCaptureSettings reqResCapture)
  {
    
    // Reads every request header of an Undertow exchange by reflection and takes the first value
    // of each. It resolves tags from that value and feeds BT data. At capture level 3 it also
    // records a pair and the condition value. The pairs are flushed as one "12" record at the end;
    // below level 3 nothing is flushed.
    if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForRequestForUndertow() called. Going to dump all headers for request");

    try {
      
      String headerValue = null;
      String headerValueForCondition = null;
      // The context's duplicate-header set is emptied so names from an earlier request do not
      // count for this one.
      NDTransactionManager.getContext().getDuplicateHdrs().clear();// empty the duplicate headers

      Method getRequestHeaders = httpServerExchangeObj.getClass().getMethod("getRequestHeaders");
      Object headerMapReq = getRequestHeaders.invoke(httpServerExchangeObj);

      if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDHttpCapture: getAllHeadersAndValuesForRequestForUndertow() getRequestHeaders : "+headerMapReq.toString());
      // header names come as "[a, b, c]"; strip the brackets and split
      Method getHeaderNames = headerMapReq.getClass().getMethod("getHeaderNames");
      Object CollHttpString = getHeaderNames.invoke(headerMapReq); 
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
            // Tag resolution gets only the first value, with null for the value list, and only
            // when that value is not null.
            resolvingTagFromReqHeaders(headerName,null,headerValue);
          }
            
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
          
          if (NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;
            
          if (0 == reqResCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
          }
          
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName,headerValue);          
          if (3 == reqResCapture.getCaptureLevel()) {
            int headerNameId = getIDAndDumpHttpMetaRecord(headerName);

            if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
            } else {
              int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }
            if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " has been processed for header value: " + headerValue);
          }
          
          // Condition values are kept only when the pair itself is recorded at level 3.
          if (NDHttpConditionStats.getHttpMonitorEnabled() && 3 == reqResCapture.getCaptureLevel()){
            saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
          }
        }
      }
 
      // Below level 3 no pair was appended, so there is nothing to flush.
      if (3 > reqResCapture.getCaptureLevel()) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }

      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (NoSuchMethodException | IllegalAccessException noSuchMethodException) {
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
    // Reads every response header of an Undertow exchange. It passes each name and its first value
    // to tag resolution and to dumpResponseHeaderValues, which feeds BT data and appends the pair
    // above level 1. The value list passed is always null, so dumpResponseHeaderValues takes its
    // single-value branch.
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
        // Reset for each header so one whose lookup returns null reaches dumpResponseHeaderValues
        // with null rather than the previous header's value.
        headerValue = null;
        
        if ( HeaderValue != null) {
          Method element = HeaderValue.getClass().getMethod("element");
          Object value = element.invoke(HeaderValue);
          if ( value != null) {
            // As on the request side, only the first element of the header's values is stored.
            headerValue = value.toString();
          }
          
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponseForUndertow()- header names fetched successfully - " + headerNames + ", " + headerNames.toString());
        }
        
        // Called for every name, including those with no value; for a null value
        // dumpResponseHeaderValues creates BT data with null and appends nothing.
        resolvingTagFromResHeaders(headerName, headerValues, headerValue);
        dumpResponseHeaderValues(headerValues, headerValue, headerName, reqResCapture);
      }
    }
    catch (NoSuchMethodException | IllegalAccessException nse) {
      if (ndHttpCptureTraceLevel > 3 || !isNoSuchMethodExceptionGetHeadersDumped) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "Exception occured in getAllHeadersAndValuesForResponse.....", e);
    }

    // This check sits after the try, so it also runs after a caught exception: pairs appended
    // before the failure are still flushed as a "13" record unless the level is 1.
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

    // At capture level 3 the HTTP method is recorded first, as the name "HTTPMethod" and the
    // method text, both by id. Then header mode 0 reads every header, and any other mode uses the
    // reflective reader for specified headers. The buffer is emptied right before the method pair,
    // so that pair leads the "12" record.
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpReqHeadersForUndertow");

    try {

      //get http method details
      if (3 == reqCapture.getCaptureLevel()) {
        Method getRequestMethod = httpServerExchangeObj.getClass().getMethod("getRequestMethod");
        Object httpString = getRequestMethod.invoke(httpServerExchangeObj);
        // getRequestMethod returns an object, not a String; its toString is invoked reflectively
        // to get the method text.
        Method toString = httpString.getClass().getMethod("toString");
        Object httpMethod = toString.invoke(httpString);
        
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        if (null != httpMethod) {
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpReqHeadersForUndertow httpMethod "+httpMethod.toString());

          // Both the fixed name and the method text get ids, so this pair is purely numeric.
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

  /**
   * Reads the status code from an Undertow exchange and puts "<status>," at the start of the pair
   * buffer. It sets the flowpath status and marks the BT category for flagged error codes. Unless
   * only the status is wanted, it then reads the response headers. isUnhandledExceptionCase lets a
   * low status be replaced by the configured unhandled-exception status.
   */
  private static void dumpHttpRespHeadersForUndertow(Object httpServerExchangeObj, NDHttpReqRespCaptureSettings respCapture, boolean isUnhandledExceptionCase) {
    
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpRespHeadersForUndertow");
    try {

      Method getStatus = httpServerExchangeObj.getClass().getMethod("getStatusCode");
      
      // Only when NDSys.statusCodeAccessible is set is the getter made accessible; a
      // SecurityException from that is logged as isSecurityException allows, and the invoke below
      // is still tried.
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
      // The reflective result is unboxed here; a non-Integer return throws ClassCastException,
      // which the generic catch logs.
      int statusCode = ((Integer) responseCode).intValue();
      
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "undertow : NDHttpCapture inside dumpHttpRespHeadersForUndertow int statusCode "+ statusCode);

      // In the unhandled-exception case a status at or below the configured minimum is replaced.
      // Example: with a minimum of 399, a status of 200 becomes NDSys.getUnhandledStatusCode(),
      // while 404 is kept.
      if (isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode)
        statusCode = NDSys.getUnhandledStatusCode();
        
      // The status goes first in the buffer so the "13" record starts with it, ahead of any header
      // pair.
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != responseCode) {
        NDTransactionManager.getContext().getHeaderNameValueId().append(statusCode);
        NDTransactionManager.getContext().getHeaderNameValueId().append(',');
        // The flowpath keeps this status, possibly replaced, even if the header readers fail
        // later.
        NDFlowpathGenerator.setTloclStatusCode(statusCode);
        // arrErrorCodes is indexed directly by the status, so the status must lie inside the
        // array; an out-of-range value throws and is logged by the generic catch after the
        // flowpath status is already set. When the entry is true and a BT exists, its category
        // becomes 13.
        if (NDBTManager.arrErrorCodes[statusCode] && null != NDTransactionManager.getContext().getBTObj()) {
          NDTransactionManager.getContext().getBTObj().setbtCategory((byte) 13);
        }
      } else {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Not dumping responseCode as the value of status code is found null.");
      }

      // At level 1 with no BT rule on response headers, only the status is wanted; it stays in the
      // context buffer and no "13" record is written here.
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
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "Exception occured in dumpHttpRespHeaders.....", e);
    }
  }
  
  
  
  /**
   * Undertow entry point for the response; it takes the normal, not the unhandled-exception, path
   * through dumpHttpResponse, and a null exchange is only traced.
   */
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

  /**
   * Request capture for the unhandled-exception path. It repeats the test-run and depth checks and
   * the settings choice of dumpHttpRequest, but it has no startTime check and always uses the
   * servlet header reader. It stops after cookie handling and saving condition values: conditions
   * are not evaluated, and no session, custom-header or parameter capture runs.
   */
  public static void dumpHttpRequestInUnhandledExcCase(String uri, String queryParam, Object httpServletRequest) {
    try {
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

      // With no BT object the category is 13 rather than 10, so on a level-one flowpath the full
      // settings are chosen whenever their level is above 0.
      byte category = 13;
      if (null != NDTransactionManager.getContext().getBTObj()) {
        category = NDTransactionManager.getContext().getBTObj().getbtcategory();
      }

      NDHttpReqRespCaptureSettings reqCapture = null;

      if (NDHttpConditionStats.getHttpMonitorEnabled()) {
        //Initialising Request Headers Condition http Stats 
        for (int i = 0; i < NDTransactionManager.getContext().getHttpStatsHdrValueArr().length; i++) {
          NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i] = null;
        }
      }

      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      }
      else if (NDSys.isLogLevelOneFpMethod()) {
        if (reqCapture == null && (category != 10 ||  NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) && NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
        if (reqCapture == null && NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getCaptureLevel() > 0) {
          reqCapture = NDSettings.ndHttpCaptureSettings.getReqL1FPSettings();
        }
      }

      // Same gate as the normal path: level 3, or any level when a BT rule reads request headers.
      if (reqCapture != null && (3 == reqCapture.getCaptureLevel() || NDBTRuleExecutor.isBTfromRequestHeader)) {
        dumpHttpReqHeaders(httpServletRequest, reqCapture);
      }

      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDSettings.ndCookieSettings.isCookieMonEnabled : " + NDSettings.ndCookieSettings.isCookieMonEnabled());
      if (NDSettings.ndCookieSettings.isCookieMonEnabled()) {
        NDCookieStats.handleCapturedCookies(httpServletRequest);

      }

      if (NDHttpConditionStats.getHttpMonitorEnabled() && (NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0)) {
        saveRequestHttpHdrValueForConditons(httpServletRequest);
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRequestInUnhandledExcCase", "Error in dumpHttpRequest", e);
    }
  }

  /**
   * Dumps the play request headers and evaluates the http condition stats for the request.
   * @param startTime
   * @param uri
   * @param queryParam
   * @param reqHeaderMap
   * @param method
   */
  public static void dumpHttpRequestForPlay(long startTime, String uri, String queryParam, Map reqHeaderMap, String method) {
    // Request capture for Play, where headers arrive as a map of name to String[] or String
    // instead of a request object. The checks match dumpHttpRequest except that the category is
    // read before the startTime check. Only the full settings are considered, and headers are
    // recorded only at capture level 3. Afterwards the condition array is filled from the map and
    // evaluated, and any appended result is flushed as a "12" record.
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
      
      if (NDSys.getThreadLocalLogCompleteFlowPath()) {
        if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
           reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
        }
      } else {
        if(NDSys.isLogLevelOneFpMethod()) {
        // There is no L1 fallback here: on a level-one flowpath that does not qualify for the full
        // settings, reqCapture stays null and no header pairs are written.
        if (reqCapture == null && (category != 10 || NDSys.checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()) || NDBTMonitor.isNotToDisacrdAnyTransaction()) && NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getCaptureLevel() > 0) {
             reqCapture = NDSettings.ndHttpCaptureSettings.getReqFullFPSettings();
          }
        }
      }
      // Only level 3 reaches the header dump; a BT rule on request headers does not widen this
      // gate on the Play path.
      if(reqCapture != null && 3 == reqCapture.getCaptureLevel()){
        dumpHttpReqHeadersForPlay(method, reqHeaderMap, reqCapture);
      }
      if (ndHttpCptureTraceLevel > 1) {   
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSettings.ndCookieSettings.isCookieMonEnabled : "
                    + NDSettings.ndCookieSettings.isCookieMonEnabled());
            }

      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        // Condition values are read straight from the map, so they are collected even when no
        // header pairs were dumped.
        if(NDHttpConditionStats.httpStatsToCaptureReqHdrs.size() > 0) {
          saveRequestHttpHdrValueForConditonsForPlay(reqHeaderMap);                          
        }        
      }      
      
      if(NDHttpConditionStats.getHttpMonitorEnabled()) {
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        NDHttpConditionStats.evaluateConditionAndUpdateCount(NDTransactionManager.getContext().getHttpStatsHdrValueArr(), Thread.currentThread().getId());
      }
      
      // Same length-above-1 rule as dumpHttpRequest: the dump drops the last character, so a
      // single character would leave an empty body.
      if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 1  && NDTransactionManager.getContext().isLogHttpConditionFlowpath()) {
        dumpMappingOfHdrNameIdWithValue(true);
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
   
    } catch (Exception e) {
      // Errors are logged only when the BCI error log level is above 0.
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
    // Same flow as dumpHttpRequestForPlay for a header map whose values are List<String>; it calls
    // the 2_6 readers, which index lists instead of arrays.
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

  /**
   * Only records the status on the flowpath; no header record is written.
   */
  public static void dumpHttpResponseStatusCodeForPlay(int statusCode) {
     NDFlowpathGenerator.setTloclStatusCode(statusCode);
  }
  
  
  /**
   * API is to save the request http header value for a particular condition defined in setting under type=httpheadercapture
   * @param httpServletRequestObj
   */
  private static void saveRequestHttpHdrValueForConditons(Object httpServletRequestObj)
  {
    // For each header named by a condition, takes the first non-null value from the servlet
    // getHeaders(name) enumeration. It stores that value at the condition's index in the
    // per-thread array. A header absent from the request leaves its slot untouched.
    try {
      String headerName, headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs +
          " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());

      // getHeaders(String) is looked up once; if it is missing, the method ends in the
      // NoSuchMethodException catch before any header is read.
      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", String.class);
      
      for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++) {
        headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;
        try {
          // A result that is not an Enumeration throws ClassCastException, and only this header is
          // skipped.
          allHeaderValues = (Enumeration) getHeaders.invoke(httpServletRequestObj, headerName);
        }
        catch (ClassCastException cce)
        {
          continue; // if the type of the value is other than string which is not expected
        }
        // Scans past null elements and stops at the first non-null one; when every element is
        // null, headerValue stays null and nothing is saved.
        while (allHeaderValues.hasMoreElements())
        {
          headerValue = allHeaderValues.nextElement();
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
    // Play version: for each condition header, scans the whole map for an exactly equal key using
    // Objects.equals, which is case-sensitive. It saves the first non-null element of that key's
    // String[] value, and skips an entry whose value is null.
    try {
      String headerName, headerValue = null;
      Enumeration<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDHttpCapture: Request conditionList=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs +
          " size=" + NDHttpConditionStats.httpStatsToCaptureReqHdrs.size());

      for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureReqHdrs.size(); i++) {
        headerName = NDHttpConditionStats.httpStatsToCaptureReqHdrs.get(i);
        headerValue = null;
        Set reqSet = reqHeaderMap.entrySet();
        // The map is scanned again for every configured name, so the work grows with the number of
        // condition headers times the number of request headers.
        Iterator<Map.Entry<String, String[]>> reqIterator = reqSet.iterator();
        while (reqIterator.hasNext()) {
          int j = 0;
          Map.Entry<String, String[]> reqEntry = reqIterator.next();
          String headerName1 = reqEntry.getKey();
          if (Objects.equals(headerName, headerName1)) {
            String[] values = reqEntry.getValue();
            if(values == null) {
              continue;
            }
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
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveRequestHttpHdrValueForConditons", "Exception occured in saveRequestHttpHdrValueForConditons.....", e);
    }
  }
  
  
  /**
   * API is to save the request http header value for a particular condition defined in setting under type=httpheadercapture for play
   * @param reqHeaderMap
   */
  private static void saveRequestHttpHdrValueForConditonsForPlay2_6(Map reqHeaderMap) {
    // List<String> version of the Play scan with the same exact-key match and first-non-null rule;
    // errors are logged only when the BCI error log level is above 0.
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
             if (Objects.equals(headerName, headerName1)) {
              List<String> values = reqEntry.getValue();
             if(values == null) {
                continue;
              }
            while (j < values.size()) {
                headerValue = values.get(j);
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
    // Response counterpart for servlet objects. getHeaders(name) is preferred and returns all
    // values; without it, getHeader(name) gives one value. When both are missing, the method
    // returns before reading any header. The first non-null value found is saved at the
    // condition's index.
    try {
      String headerName, headerValue = null;
      Collection<String> allHeaderValues = null;
      if (ndHttpCptureTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Response conditionList=" + NDHttpConditionStats.httpStatsToCaptureRespHders +
          " size=" + NDHttpConditionStats.httpStatsToCaptureRespHders.size());

      Method getHeaders = null;
      Method getHeader = null;
      
      // Each method is looked up in its own try, so a missing getHeaders does not prevent the
      // fallback to getHeader.
      try {
        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);
      }
      catch (NoSuchMethodException nse)
      {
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
            if (null != getHeaders)
              allHeaderValues = (Collection) getHeaders.invoke(httpServletResponseObj, headerName);
            else if (null != getHeader)
              headerValue = (String) getHeader.invoke(httpServletResponseObj, headerName);
            else {
                if (ndHttpCptureTraceLevel > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForResponse - cannot capture response headers. Servlet API doesn't support it");
              return;
            }
        }
        catch (ClassCastException cce)
        {
          // A value of an unexpected type skips only this header.
          continue; // if the type of the value is other than string
        }
        if (null != allHeaderValues)
        {
          Iterator<String> itr = allHeaderValues.iterator();
          while (itr.hasNext())
          {
            // The loop stops at the first non-null value, which is the one saved.
            headerValue = itr.next();
            if (headerValue == null && ndHttpCptureTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            else if (headerValue != null)
              break;
          }
        }
        if (null != headerValue)
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValue);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "saveResponseHttpHdrValueForConditons", "Exception occured in saveResponseHttpHdrValueForConditons.....",e);
    }
  }
  /**
     * This method extracts the http header values used by the http conditions from the response object
     * @param httpServletResponseObj
     */
    private static void saveResponseHttpHdrValueForConditonsForPlay(Object httpServletResponseObj) {
      // Enumeration-based response reader. The loop runs through the whole enumeration without
      // stopping, so headerValue ends as its last element, which is saved when not null. A missing
      // getHeaders method ends the whole method in the catch.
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
          while (allHeaderValues.hasMoreElements()) {
            headerValue = allHeaderValues.nextElement();
            if (headerValue == null) {
              if (ndHttpCptureTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            }
          }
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

    /**
     * Grows the per-thread condition array so that index fits, copies the old entries and installs
     * the new array in the context. The new length starts at 0 and adds 1 plus twice the old
     * length until it exceeds index. Example: old length 10 and index 25 give 21, then 42, so the
     * new array has 42 slots. With old length 0 each step adds 1, giving exactly index + 1.
     */
    public static void checkSizeHttpHdrValueForConditions(int index)
    {
      try {
	int oldLength = NDTransactionManager.getContext().getHttpStatsHdrValueArr().length;
	int newLength = 0;
	// grow the array until the index fits
	while(newLength<=index){
	  newLength += 1+oldLength*2;
	}
	String[] tempArr = new String[newLength];
	for(int i=0;i<oldLength;i++)
	  tempArr[i] = NDTransactionManager.getContext().getHttpStatsHdrValueArr()[i];
	NDTransactionManager.getContext().setHttpStatsHdrValueArr(tempArr);
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "checkSizeHttpHdrValueForConditions", "Exception in allocating size . Index = " + index + ", Exception ", e);
      }
    } 
  
  /**
   * Decides whether a cookie may be set at a given point. Mode 0 is method entry, mode 1 is method
   * exit, and any other value is response commit. For entry and exit, a configured depth of 0
   * means never; otherwise the cookie is allowed while the service depth is at or below that
   * depth. Example: configured depth 2 allows depths 1 and 2 and refuses depth 3. A test-run
   * mismatch or an exception gives false.
   */
  public static boolean checkConditionsForCookieSettingInResponse(int setCookieMode) {
    try {
      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: checkConditionsForCookieSettingInResponse called. trxid: " + NDSys.getTrxId());
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber() + " url: " + NDTransactionManager.getContext().getURL());
        }
        return false;
      }
       
      if (setCookieMode == 0) {
        if (0 == NDSettings.ndHttpCaptureSettings.getMethodEntryDepth2SetCookie()) {
          // means 0 is depth so not to set cookie on method entry
          return false;  
        } 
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

  /**
   * URL check for the cookie set in the response of an unhandled exception, against the lists of
   * the NV cookie URL file: no cookie for an excluded URI, and, when URLs are included, only for
   * those.
   */
  public static boolean checkConditionsForCookieSettingInResponse(String uri) {
    // An excluded URI is refused even if it is also in the included list; a null or empty include
    // list allows every URI that is not excluded. Matching is exact string equality through
    // List.contains, and a test-run mismatch gives false.
    if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
      return false;
    List<String> excluded = NDSettings.ndHttpCaptureSettings.getExcludedNVCookieURL();
    List<String> included = NDSettings.ndHttpCaptureSettings.getIncludedNVCookieURL();
    if (excluded != null && excluded.contains(uri))
      return false;
    return included == null || included.isEmpty() || included.contains(uri);
  }

  /**
   * Returns the status as text, or "0" when it is null or anything fails, so callers always get a
   * string. For a Reactor server response, getStatusCode is looked up on the superclass; any other
   * object is asked for getStatus. Example: a getStatus returning the Integer 404 yields "404".
   */
  public static String getResponseStatus(Object httpServletRespObj) {
    try {
      if(httpServletRespObj.getClass().toString().contains("org.springframework.http.server.reactive.ReactorServerHttpResponse")){
         Method getStatus = httpServletRespObj.getClass().getSuperclass().getMethod("getStatusCode");
         Object responseCode = getStatus.invoke(httpServletRespObj);
         if (null != responseCode) {
            return responseCode.toString();
         }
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
      // Exception-path wrapper: it calls dumpHttpResponse with isUnhandledExceptionCase true, so a
      // low status may be replaced by the configured unhandled status. It logs any escaping
      // exception when the BCI error log level is above 0.
      try {
        dumpHttpResponse(httpServletResponseObj, true);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInUnhandledExcCase", "Exception while capture http headers - ", e);
      }
    }   

    /**
     * Play exception-path wrapper; it hands the header map to the Play response dump with the
     * unhandled flag set.
     */
    public static void dumpHttpResponseInUnhandledExcCaseForPlay (Map resheadermap) {
      try {
        dumpHttpResponseForPlay(resheadermap, true);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "Exception while capture http headers - ", e);
      }
    }

    /**
     * When the network-delay flag is on and the response is not yet committed, it adds the header
     * named by NDHelper.cavResponseNetDelayHeader. The header's value is the current time minus
     * the Server epoch difference, in milliseconds, as decimal text. A committed response has
     * already sent its headers, so the header is set only before commit. The normal response dump
     * runs in either case.
     */
    public static void dumpHttpResponseInNormalCase(Object httpServletResponseObj) {
      try {
	if(NDSys.enableCaptureNetDelay){
	  Method commit = httpServletResponseObj.getClass().getMethod("isCommitted");
	  boolean isCommited = (Boolean)commit.invoke(httpServletResponseObj);
	  if (isCommited == false){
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
	dumpHttpResponse(httpServletResponseObj, false);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInNormalCase", "Exception while capture http headers - ", e);
      }
    }

    /**
     * Play normal-path wrapper that runs the Play response dump with the unhandled flag false.
     */
    public static void dumpHttpResponseInNormalCaseForPlay(Map resheadermap) {
      try {
        dumpHttpResponseForPlay(resheadermap, false);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseInNormalCaseForPlay", "Exception while capture http headers - ", e);
      }
    }

    /**
     * Response-side entry point. After the test-run and depth checks it recomputes the BT category
     * from the flowpath duration and picks full or L1 response settings. It then dumps status and
     * headers through the servlet or Undertow reader and saves condition values for response
     * headers. Custom response headers are flushed through dump17Record.
     */
    public static void dumpHttpResponse(Object httpServletResponseObj, boolean isUnhandledExceptionCase) {
      if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning with out Dumping http response record, as current test run is not matching with locat test run number: flowpathID=" + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
        return;
      }
      if(NDSys.getThreadLocalServiceMethodDepth() != 1){
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping http response record as it service depth is not 1. flowpathID=" + NDSys.getTrxId() + " url: " + NDTransactionManager.getContext().getURL() + " depth: "+ NDSys.getThreadLocalServiceMethodDepth());
        return;
      }

      // Flowpath duration in milliseconds: the current time minus the Server epoch difference
      // minus the flowpath start time held in the context, narrowed to int.
      int fpDuration = (int)(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      byte category = 9;
      if(null != NDTransactionManager.getContext().getBTObj()){
        // The category is computed with a fixed status of 200, not the real response status; the
        // status readers called later can still set it to 13 for flagged error codes.
        category = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, 200);
      }

      if(NDTransactionManager.getContext().getBTObj() != null)
        NDTransactionManager.getContext().getBTObj().setbtCategory(category);

      if (ndHttpCptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponse() method starts.");
      NDHttpReqRespCaptureSettings respCapture = null;
      // Same choice as on the request side, with one more way in: a non-zero target depth in the
      // context also allows the full or L1 response settings when the thread is not on a complete
      // flowpath.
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
        if (respCapture == null &&
            NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getCaptureLevel() > 0) {
          respCapture = NDSettings.ndHttpCaptureSettings.getRespL1FPSettings();          
        }
      }
      if (respCapture != null) {
	    // Chosen by class name, as on the request side; the exchange itself is passed on as the
	    // response object.
	    if(httpServletResponseObj.getClass().getName().contains("io.undertow.server.HttpServerExchange")){
	      dumpHttpRespHeadersForUndertow(httpServletResponseObj, respCapture, isUnhandledExceptionCase);
	    }else{
	      dumpHttpRespHeaders(httpServletResponseObj, respCapture, isUnhandledExceptionCase);
	    }
      }
      if (NDHttpConditionStats.getHttpMonitorEnabled()) {
        // Undertow exchanges are left out of this servlet-based condition reader.
        if (NDHttpConditionStats.httpStatsToCaptureRespHders.size() > 0 && !httpServletResponseObj.getClass().getName().contains("io.undertow.server.HttpServerExchange")) {
          saveResponseHttpHdrValueForConditons(httpServletResponseObj);
        }
        // The pair buffer is emptied whenever condition monitoring is on, so anything the header
        // readers left behind, such as the status kept at level 1, is dropped here.
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
      
      if (NDSettings.ndSessionSettings.isCustomResHeaderCapturing()) {
        if(!httpServletResponseObj.getClass().getName().contains("io.undertow.server.HttpServerExchange"))
          NDCustomDataHeader.handleCapturedHttpRespHeaders(httpServletResponseObj);
        // Whatever the custom response-header capture left in HeaderNameValueId2Specific is
        // flushed at once and the buffer emptied.
        if ((NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0)) {
          dump17Record();
          NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
        }
      }
    }

    /**
     * Play counterpart of dumpHttpResponse. It computes the flowpath duration before the test-run
     * and depth checks and uses the status stored in the context for the BT category. It dumps
     * through dumpHttpRespHeadersForPlay and reads condition values straight from the header map,
     * keeping only values that are Strings.
     */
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
        // Unlike the servlet path, the real status from the context is used for the category.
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
        // A null header map skips condition saving; each configured response header is looked up
        // by exact key.
        if (NDHttpConditionStats.httpStatsToCaptureRespHders.size() > 0 && null != resheadermap) {
          for (int i = 0; i < NDHttpConditionStats.httpStatsToCaptureRespHders.size(); i++) {
            String headerName = NDHttpConditionStats.httpStatsToCaptureRespHders.get(i);
            Object headerValue = resheadermap.get(headerName);
            // Non-String values, such as lists, are not saved for conditions.
            if (headerValue instanceof String)
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, (String) headerValue);
          }
        }
      }
    }

  /**
   * Adds two response headers: the flowpath header named in the capture settings, carrying the
   * transaction id, and a status header whose name is fixed in this method, carrying the current
   * status as text. The status header is skipped when getStatus returns null, and any reflective
   * failure is logged.
   */
  private static void handleSettingHeadersInRespObj (Object httpServletRespObj) {
    try {
      String hdrFPIName = NDSettings.ndHttpCaptureSettings.getFPHeaderName();
      String hdrStatusCode = "CavNDStatusCode";
      Method setHdrName = httpServletRespObj.getClass().getMethod("setHeader", String.class, String.class);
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

  /**
   * Writes the line "7,<id>,<uri>\n", cutting the URI to the configured URL length. Example: with
   * a limit of 5, "/index.html" is written as "/inde". Like the other meta writers, it copies
   * chars into the context byte array and dumps exactly the bytes written.
   */
  private static void dumpURLMetaDataRecord(long Id, String uri) {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      sb.append("7,");
      sb.append(Id).append(',');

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
      for (int i = 0; i < len; i++) {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpURLMetaDataRecord", "Exception occured in dumpURLMetaDataRecord.....",e);
    }
  }
	
	/**
	 * Appends "<nameId>:<valueId>|" to HeaderNameValueId. If the buffer plus a 20-character
	 * allowance reaches the record limit, the current content is first flushed as the record for
	 * type and the buffer is emptied. Type 12 flushes a request record, 13 a response record and
	 * 18 an "18" record. For any other type the buffer is emptied without a record.
	 */
	private static void appendHeaderNameIdAndValueId(int headerNameId, int headerValueId, int type) {
    try {
      // Example: with a limit of 1000 and 985 characters buffered, 985 + 20 reaches 1000, so the
      // buffered pairs go out before this pair is added.
      if (validateIsNeedToDumpNow(NDTransactionManager.getContext().getHeaderNameValueId().length()+20)) {
        if(NDTransactionManager.getContext().getHeaderNameValueId().length() > 0){
          if (type == 12) {
            dumpMappingOfHdrNameIdWithValue(true);
          } else if (type == 13) {
            dumpMappingOfHdrNameIdWithValue(false);
          }else if(type == 18){
            dump18Record();
          }
          NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
        }
      }
      // Pairs are separated by "|"; the trailing one is dropped when the record is written.
      NDTransactionManager.getContext().getHeaderNameValueId().append(headerNameId);
      NDTransactionManager.getContext().getHeaderNameValueId().append(':');
      NDTransactionManager.getContext().getHeaderNameValueId().append(headerValueId);
      NDTransactionManager.getContext().getHeaderNameValueId().append('|');
    } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "appendHeaderNameIdAndValueId", "Exception occured in appendHeaderNameAndValueID.....",e);
    }
  }
  
  /**
   * Collects a header name id and its value
   * @param headerNameId id of the header name
   * @param headerValue value of the header
   * @param type record type to dump when the buffer is full
   */
  private static void appendHeaderNameIdAndValue(int headerNameId, String headerValue, int type) {
    // Appends "<nameId>:<value>|" with the value inside angle brackets and trimmed by
    // checkAndTrimValueUptoMaxChar. The flush check reserves the value length plus 10 and flushes
    // only a non-empty buffer, so a first value longer than the limit is still appended. type
    // picks the record the earlier content is flushed as.
    try {
      if (validateIsNeedToDumpNow(headerValue.length() + 10 + NDTransactionManager.getContext().getHeaderNameValueId().length()) && NDTransactionManager.getContext().getHeaderNameValueId().length() > 0) {
        if (type == 12) {
          dumpMappingOfHdrNameIdWithValue(true);
        } else if (type == 13) {
          dumpMappingOfHdrNameIdWithValue(false);
        } else if (type == 18) {
          dump18Record();
        }
        NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      }
      NDTransactionManager.getContext().getHeaderNameValueId().append(headerNameId);
      NDTransactionManager.getContext().getHeaderNameValueId().append(':');
      // Angle brackets mark an inline value, setting it apart from the numeric value id used for
      // header-set members.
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
    // Typed session-attribute form: appends "0:<nameId>:<fieldType>:<value>|" to
    // HeaderNameValueId2Specific. When the new entry would reach the record limit, that buffer is
    // first flushed through dump17Record.
    try {
      if (validateIsNeedToDumpNow(headerValue.length() + 10 + NDTransactionManager.getContext().getHeaderNameValueId2Specific().length()) && NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0) {
        dump17Record();
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
      }
      // The leading "0" sits where the five-argument form writes its mode.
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
    // Same as the four-argument form, except the leading field is mode. For modes 1 and 2 the
    // method id and the context's current sequence number follow it, giving
    // "1:<mid>:<seq>:<nameId>:<fieldType>:<value>|". The flush check reserves 50 characters for
    // the longer prefix.
    try {
      if (validateIsNeedToDumpNow(headerValue.length() + 50 + NDTransactionManager.getContext().getHeaderNameValueId2Specific().length()) && NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() > 0) {
        dump17Record();
        NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0);
      }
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
    // Servlet request header dump. At level 3 the HTTP method from getMethod is recorded first, by
    // ids, under the name "HTTPMethod". Then header mode 0 reads every header, and any other mode
    // reads only the configured list. The pair buffer is emptied only on the level-3 path.
    try {
      if (3 == reqCapture.getCaptureLevel()) {
        //get the HttpServletRequest.getMethod object and invoke to get HTTP Method
        Method getMethod = httpServletRequestObj.getClass().getMethod("getMethod");
        Object httpMethod = getMethod.invoke(httpServletRequestObj);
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
    // Play version: the HTTP method arrives as a String and is recorded without a capture-level
    // check, since the callers reach it only at level 3; the buffer is emptied first so the method
    // pair leads.
    try {
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != httpMethod) {
        //get the meta id -- append the data as it is
        int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
        int headerValueId = getIDAndDumpHttpMetaRecord(httpMethod);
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
    // List-valued Play version with the same order: method pair first, then all headers for mode 0
    // or the configured list otherwise.
    try {
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != httpMethod) {
        //get the meta id -- append the data as it is
        int headerNameId = getIDAndDumpHttpMetaRecord("HTTPMethod");
        int headerValueId = getIDAndDumpHttpMetaRecord(httpMethod);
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
    // The status comes from the transaction context rather than the response object. After the
    // unhandled-case replacement, it is put at the start of the buffer. At level 1 the method
    // returns there; otherwise the Play header readers append after it. No BT category or flowpath
    // status is set here.
    try {
      //the response code is taken from the transaction context
      Object responseCode = NDTransactionManager.getContext().getStatusCode();
      int statusCode = (Integer) responseCode;
      if (isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode) {
        statusCode = NDSys.getUnhandledStatusCode();
      }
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
    // Servlet response header dump. It reads the status through getStatus, applies the optional
    // unhandled-case replacement and puts "<status>," first in the buffer. It sets the flowpath
    // status and gives flagged error codes BT category 13. Unless only the status is wanted, the
    // header readers then append their pairs after the status and flush everything as one "13"
    // record.
    try {
      //get the HttpServletResponse.getstatus object and invoke to get response code
      Method getStatus = httpServletRespObj.getClass().getMethod("getStatus");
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
      int statusCode = (Integer) responseCode;
      if (isUnhandledExceptionCase && NDSys.getUnhandledMinExpectedStatusCode() >= statusCode) {
        statusCode = NDSys.getUnhandledStatusCode();
      }
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
      if (null != responseCode) {
        NDTransactionManager.getContext().getHeaderNameValueId().append(statusCode);
        NDTransactionManager.getContext().getHeaderNameValueId().append(',');
        //always set the status code for the flowpath
        NDFlowpathGenerator.setTloclStatusCode(statusCode);
      
        // Same direct indexing as the Undertow path: the status must lie inside arrErrorCodes.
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
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpRespHeaders", "Exception occured in dumpHttpRespHeaders.....", e);
    }
  }
  
   /**
   * Dumping Header Name and Value
   * @param httpServletRequestObj
   * @param reqResCapture
   */
  private static void getAllHeadersAndValuesForRequest(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqResCapture) {
    // Servlet reader for every request header. For each name it takes the first value and hands
    // it, with the remaining values, to tag resolution. It then loops over all values: each is
    // encoded and fed to BT data, and at level 3 it is appended as a pair. Also at level 3, the
    // condition slot gets the raw last value. A name with several values that was already handled
    // in this request is skipped the second time.
    if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForRequest() called. Going to dump all headers for request");


    try {
      String headerValue = null;
      String headerValueForCondition = null;
      Enumeration<String> allHeaderValues = null;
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
          allHeaderValues = (Enumeration) getHeaders.invoke(httpServletRequestObj, headerName);
        } catch (ClassCastException cce) {
          //TODO: should not come here as it might mismatch the custome tag index
          continue;
        }
        headerValue = allHeaderValues.nextElement();
        
        // Collections.list drains the enumeration, so the rest is copied into a list for tag
        // resolution and a fresh enumeration is made from it for the value loop below.
        List<String> remainingHeaderValues = Collections.list(allHeaderValues);
        resolvingTagFromReqHeaders(headerName, remainingHeaderValues, headerValue);
        allHeaderValues = Collections.enumeration(remainingHeaderValues);
        if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Processing headerName: " + headerName + " for headerValue: " + headerValue);
        // The duplicate set is used only for names with more than one value; a single-valued name
        // is processed each time it appears.
        if(allHeaderValues.hasMoreElements()) { //If this is hit, that means this header is duplicate
          if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is duplicate in current request.");
          if (NDTransactionManager.getContext().getDuplicateHdrs().contains(headerName)) {
            if (ndHttpCptureTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: " + headerName + " is already processed for current request, hence continuing the loop for other headers");
            continue;
          } else {
            NDTransactionManager.getContext().getDuplicateHdrs().add(headerName);
          }
        }
        
        // Example: "Accept" with values "a" and "b". The first pass handles "a"; a next value
        // exists, so the loop continues and the second pass handles "b". With no value left, the
        // condition slot gets the raw "b" and the loop breaks.
        while (true) {
          if (NDHttpConditionStats.getHttpMonitorEnabled()) headerValueForCondition = headerValue;
          if (0 == reqResCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
          }
          
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);
          
          //only if the capture level is 3 (complete capture), Dump the http Headers and their values...
          if (3 == reqResCapture.getCaptureLevel()) {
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
          
          // Each further value is handled under the same name, whose id is already cached, so no
          // new name record is written.
          if (allHeaderValues.hasMoreElements()) { //This must be a new value for the same header
          try{
            headerValue = allHeaderValues.nextElement();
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
      if (3 > reqResCapture.getCaptureLevel()) {
        if (ndHttpCptureTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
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
  /**
   * Stores headerValue in the per-thread condition array at the index the given map assigns to
   * headerName; a name absent from the map is not targeted by any condition and is ignored. When
   * the index is past the array's end, checkSizeHttpHdrValueForConditions grows the array first.
   * Example: index 7 with 5 slots grows the array to 11 (0 + 1 + 2 * 5) before slot 7 is set. A
   * null value is stored as is, clearing the slot.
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
   * Play reader for all response headers. Each entry is resolved for tags and appended as a "13"
   * pair through validateAppendHeaderNameAndValue, using the value as it is in the map with no URL
   * encoding or length cut. Each entry is also saved for conditions. The caller has already
   * returned at level 1, so there is no level check, and the pairs are flushed once at the end.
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
   * Play reader for all request headers. An entry's value may be a String[] or a single String,
   * which is wrapped in a one-element array. Every value is encoded and appended as a pair without
   * a level check or BT creation, because the caller runs it only at level 3. Tag resolution gets
   * only the first value, and the condition slot gets the raw last value.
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
          if (NDHttpConditionStats.getHttpMonitorEnabled()) {
              headerValueForCondition = headerValue;	
          }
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
          // Stops after the last element: for an array of 2, i is 0 and then 1, and 1 + 1 == 2
          // ends the loop.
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
      dumpMappingOfHdrNameIdWithValue(true);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForRequestForPlay", "Exception occured in getAllHeadersAndValuesForRequest.....", e);
    } 
  }
  /**
   * List<String> version of the Play request reader with the same loop. The first value goes to
   * tag resolution, every value is encoded and appended, and the raw last value goes to the
   * condition slot. There is one "12" flush at the end.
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
   * Servlet reader for all response headers. It looks up getHeaders, getHeaderNames and getHeader
   * separately, so each can be missing on its own. Names come from getHeaderNames when that works;
   * otherwise the fixed list allResponseHeaders is probed. For each name getHeaders is preferred,
   * getHeader is the fallback, and the loop stops when neither exists. Each header goes to tag
   * resolution and dumpResponseHeaderValues, and the "13" record is flushed once unless the level
   * is 1.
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
	          // A failure here is logged above trace level 3 and leaves headerNames null, which
	          // switches to probing the known names.
	          headerNames = (Collection<String>)getHeaderNames.invoke(httpServletResponseObj, new Object[0]);
	          if (ndHttpCptureTraceLevel > 4)
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getAllHeadersAndValuesForResponse()- header names fetched successfully - " + headerNames + ", " + headerNames.toString()); 
	        } catch (Exception e) {
	          if (ndHttpCptureTraceLevel > 3)
	            NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesForResponse", "invoke getHeaderNames for response failed", e); 
	        } 
	      } 

	      // A null name collection, whether from a missing method or a failed call, selects the
	      // probing of known header names.
	      if (headerNames == null) {
	        for (int i = 0; i < allResponseHeaders.length; i++) {
	          String headerName = allResponseHeaders[i];

	          try {
	            if (null != getHeaders) {
	              headerValues = (Collection<String>)getHeaders.invoke(httpServletResponseObj, new Object[] { headerName });
	            } else if (null != getHeader) {
	              headerValue = (String)getHeader.invoke(httpServletResponseObj, new Object[] { headerName });
	            } else {
	              if (ndHttpCptureTraceLevel > 3) {
	                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getALLHeadersAndValuesForResponse - cannot capture response headers. Servlet API doesn't support it");
	              }
	              // With neither getter available no header can be read, so the loop stops; the
	              // flush after the loops still runs unless the level is 1.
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

  /**
   * Handles one response header. Without a value collection it works on the single value, and a
   * null value still creates BT data but adds nothing else. With a collection it walks every value
   * and skips nulls. Each kept value is encoded and fed to BT data, and above level 1 it is
   * appended as a "13" pair. The condition slot gets the raw last non-null value: the single-value
   * path returns at level 1 before that save, while the collection path still saves.
   */
  private static void dumpResponseHeaderValues(Collection<String> headerValues,
      String headerValue,
      String headerName,
      NDHttpReqRespCaptureSettings reqResCapture)
  {
    String headerValueForCondition = null;

    if (null == headerValues)
    {
      if(headerValue == null)
      {
        if (ndHttpCptureTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);

        //Create base bt for response header even when the value is null
        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
        return;
      }

      if(NDHttpConditionStats.getHttpMonitorEnabled())
        headerValueForCondition = headerValue;

      if (0 == reqResCapture.getHdrValueLengthMode())
        headerValue = encodeURL(headerValue, 0);
      else
        headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
      //Create base bt for response header
      NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
      if (1 == reqResCapture.getCaptureLevel())
      {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }

      validateAppendHeaderNameAndValue(headerName, headerValue, reqResCapture);
    }
    else
    {
      Iterator<String> itr1 = headerValues.iterator();
      
      while (itr1.hasNext())
      {
        headerValue = itr1.next();
        if(headerValue == null)
        {
          if (ndHttpCptureTraceLevel > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
          
          continue;
        }
        
        if(NDHttpConditionStats.getHttpMonitorEnabled())
          headerValueForCondition = headerValue;
        
        if (0 == reqResCapture.getHdrValueLengthMode())
          headerValue = encodeURL(headerValue, 0);
        else
          headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());

        //Create base bt for response header
        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
        if (1 == reqResCapture.getCaptureLevel())
        {
          if (ndHttpCptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
          continue;
        }
        
        validateAppendHeaderNameAndValue(headerName, headerValue, reqResCapture);
      }
    }
    if(NDHttpConditionStats.getHttpMonitorEnabled())
      saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
  }

  /**
   * Appends one response pair, always as record type 13: the name by id, and the value by id for
   * header-set members or inline otherwise.
   */
  private static void validateAppendHeaderNameAndValue(String headerName, String headerValue, NDHttpReqRespCaptureSettings reqRespCapture)
  {

    int headerNameId;
    int headerValueId;

    headerNameId = getIDAndDumpHttpMetaRecord(headerName);

    if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
      appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
    else
    {
      headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
      appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
    }
  }

  /**
   * Servlet reader for the configured request header list. Each listed name is read with
   * getHeaders(name) and null values are skipped. Every other value is encoded and fed to BT data.
   * At level 3 the value is also appended as a pair and saved for conditions, so the condition
   * slot ends with the raw last non-null value. Below level 3 the method returns without a flush.
   */
  private static void getSpecifiedHeadersForRequest(Object httpServletRequestObj, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForRequest() called. Going to dump specified headers for request");
    int headerNameId;
    int headerValueId;
    String headerValue = null;
    String headerValueForCondition = null;
    Method getHeaders = null;
    Enumeration<String> allHeaderValues = null;

    try
    {
      // A missing getHeaders ends the method through the NoSuchMethodException catch before any
      // listed header is read.
      getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", new Class[]{String.class});
      for (int i=0; i < reqRespCapture.getHdrList().size(); i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);
        
        try
        {
          allHeaderValues = (Enumeration<String>)getHeaders.invoke(httpServletRequestObj, headerName);
        }
        catch (ClassCastException cce)
        {
          continue;
        }
        while(allHeaderValues.hasMoreElements())
        {
          headerValue = allHeaderValues.nextElement();
          if(headerValue == null)
          {
            if (ndHttpCptureTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
            continue;
          }
          
          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;
          
          if (0 == reqRespCapture.getHdrValueLengthMode())
            headerValue = encodeURL(headerValue, 0);
          else
            headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

          //Form base bt with header name and values
          NDReqHeaderDataBT.createRequestHeaderBaseBt(headerName, headerValue);

          if (3 == reqRespCapture.getCaptureLevel())
          {
            headerNameId = getIDAndDumpHttpMetaRecord(headerName);

            if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
              appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
            else
            {
              headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
            }
            if(NDHttpConditionStats.getHttpMonitorEnabled())
              saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
          }
        }
      }
      
      if (3 > reqRespCapture.getCaptureLevel())
      {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      if (ndHttpCptureTraceLevel > 5 || !isNoSuchMethodExceptionGetHeadersDumped)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequest", "NoSuchMethodException occured in getSpecifiedHeadersForRequest.....", noSuchMethodException);
        isNoSuchMethodExceptionGetHeadersDumped = true;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequest", "Exception occured in getSpecifiedHeadersForRequest.....", e);
    }
  }

  /**
   * Play reader for the configured request header list. For each listed name it scans the whole
   * map for an exactly equal key, wrapping a String value as a one-element array. Every non-null
   * value is encoded and appended as a "12" pair with no level check or BT creation. The raw last
   * non-null value goes to the condition slot.
   */
  private static void getSpecifiedHeadersForRequestForPlay(Map reqHeaderMap, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForRequestForPlay() called. Going to dump specified headers for request");

    int headerNameId;
    int headerValueId;
    String headerValue = null;
    String [] values = null;
    String headerValueForCondition = null;

    try
    {
      for (int i=0; i < reqRespCapture.getHdrList().size(); i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);
        
        Iterator <Map.Entry<String, ?>> entries = reqHeaderMap.entrySet().iterator();
          while (entries.hasNext())
          {
            int count = 0;
            Map.Entry<String, ?> entry = entries.next();
            String headerName1 = entry.getKey();
            if(headerName.equals(headerName1))
            {
              if(entry.getValue() instanceof String[])
                values = (String[])entry.getValue();
              else if(entry.getValue() instanceof String)
              {
                String value = (String)entry.getValue();
                values = new String[]{value};
              }
              
              if(values == null)
                continue;
              
              while(count < values.length)
              {
                headerValue  = values[count];
                if(headerValue == null)
                {
                  if (ndHttpCptureTraceLevel > 3)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
                  count++;
                  continue;
                }
               
                if(NDHttpConditionStats.getHttpMonitorEnabled())
                  headerValueForCondition = headerValue;
                
                // The name id is taken before encoding; the name's "6" record is written on first
                // sight.
                headerNameId = getIDAndDumpHttpMetaRecord(headerName);

                if (0 == reqRespCapture.getHdrValueLengthMode())
                  headerValue = encodeURL(headerValue, 0);
                else
                  headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

                if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
                  appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
                else
                {
                  headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
                  appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
                }
                count++;
              }
              if(NDHttpConditionStats.getHttpMonitorEnabled())
                saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
            
            }
          }
      }
      // The mapping is dumped once per request, after all configured header names.
      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequestForPlay", "Exception occured in getSpecifiedHeadersForRequest.....", e);
    }
  }
  /**
   * This version is for a map of header name to a list of values. It follows the same rules as the
   * plain-map version: exact key match, no capture-level check, and one mapping dump per request.
   */
  private static void getSpecifiedHeadersForRequestForPlay2_6(Map<String, List<String>> reqHeaderMap, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    // List<String> version of the configured-list Play reader. It matches keys exactly, skips null
    // values and appends every other value as a "12" pair. The raw last value goes to the
    // condition slot, with a single flush at the end.
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForRequestForPlay2_6() called. Going to dump specified headers for request");

    int headerNameId;
    int headerValueId;
    String headerValue = null;
    String headerValueForCondition = null;
    
    try
    {
      for (int i=0; i < reqRespCapture.getHdrList().size(); i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);
        Iterator <Map.Entry<String, List<String>>> entries = reqHeaderMap.entrySet().iterator();
        while (entries.hasNext())
        {
            int count = 0;
            Map.Entry<String, List<String>> entry = entries.next();
            String headerName1 = entry.getKey();
            if(headerName.equals(headerName1))
            {
              List<String> values = entry.getValue();
            
              if(values == null)
                continue;
            
              while(count < values.size())
              {
                headerValue  = values.get(count);
                if(headerValue == null)
                { 
                  if (ndHttpCptureTraceLevel > 3)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for request as the header value is found null for header name = " + headerName);
                  count++;
                  continue;
                }
               
                if(NDHttpConditionStats.getHttpMonitorEnabled())
                  headerValueForCondition = headerValue;
                
                headerNameId = getIDAndDumpHttpMetaRecord(headerName);

                if (0 == reqRespCapture.getHdrValueLengthMode())
                  headerValue = encodeURL(headerValue, 0);
                else
                  headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

                if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
                  appendHeaderNameIdAndValue(headerNameId, headerValue, 12);
                else
                {
                  headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
                  appendHeaderNameIdAndValueId(headerNameId, headerValueId, 12);
                }
                count++;
              }
              if(NDHttpConditionStats.getHttpMonitorEnabled())
                saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, headerName, headerValueForCondition);
            
            }
          }
      }
      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequestForPlay2_6", "Exception occured in getSpecifiedHeadersForRequest from play 2.6.....", e);
    }
  }

  /**
   * Servlet reader for the configured response header list. It prefers getHeaders(name) for all
   * values and falls back to getHeader(name) for one. The condition value is reset per header, so
   * a listed header with no value in this response stores null in its condition slot. At level 1,
   * values still feed BT data, but no pair is appended and no record is flushed.
   */
  private static void getSpecifiedHeadersForResponse(Object httpServletResponseObj, NDHttpReqRespCaptureSettings reqRespCapture)
  {
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForResponse() called. Going to dump specified headers for response");
    int headerNameId;
    int headerValueId;
    String headerValue = null;
    String headerValueForCondition = null;
    Method getHeaders = null;
    Collection<String> allHeaderValues = null;

    try
    {
      Method getHeader = null;
      try
      {
        getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", new Class[]{String.class});
      }
      catch (NoSuchMethodException nse)
      {
        if (ndHttpCptureTraceLevel > 3  || !isNoSuchMethodExceptionGetHeadersDumped)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeaders API is not found", nse);
          isNoSuchMethodExceptionGetHeadersDumped = true;
        }
      }

      try
      {
        getHeader = httpServletResponseObj.getClass().getMethod("getHeader", new Class[]{String.class});
      }
      catch (NoSuchMethodException nse)
      {
        if (ndHttpCptureTraceLevel > 3  || !isNoSuchMethodExceptionGetHeaderDumped)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getAllHeadersAndValuesforResponse", "getHeader API is not found", nse);
          isNoSuchMethodExceptionGetHeaderDumped = true;
        }
      }

      for (int i=0; i < reqRespCapture.getHdrList().size(); i++)
      {
        String headerName = reqRespCapture.getHdrList().get(i);

        // This reset keeps the previous listed header's value out of this header's condition slot.
        headerValueForCondition = null;
        if (null != getHeaders)
        {
          try
          {
            allHeaderValues = (Collection<String>)getHeaders.invoke(httpServletResponseObj, headerName);
          }
          catch (ClassCastException cce)
          {
            continue;
          }
          Iterator<String> itr = allHeaderValues.iterator();
          while(itr.hasNext())
          {
            headerValue = itr.next();
            if(headerValue == null)
            {
              if (ndHttpCptureTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
              continue;
            }
            
            if(NDHttpConditionStats.getHttpMonitorEnabled())
              headerValueForCondition = headerValue;

            // The name id, and with it a possible "6" record, is taken before the level check, so
            // meta records are written even at level 1.
            headerNameId = getIDAndDumpHttpMetaRecord(headerName);

            if (0 == reqRespCapture.getHdrValueLengthMode())
              headerValue = encodeURL(headerValue, 0);
            else
              headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

            //Create base bt for response header
            NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
            if (1 == reqRespCapture.getCaptureLevel())
            {
              if (ndHttpCptureTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
              continue;
            }

            if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
              appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
            else
            {
              headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
              appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
            }
          }
        }
        else if (null != getHeader)
        {
          // getHeader gives at most one value per name.
          try
          {
            headerValue = (String)getHeader.invoke(httpServletResponseObj, headerName);
          }
          catch (ClassCastException cce)
          {
            continue;
          }
          
          if(headerValue == null)
          {
            if (ndHttpCptureTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            continue;
          }
          
          if(NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          headerNameId = getIDAndDumpHttpMetaRecord(headerName);

          if (0 == reqRespCapture.getHdrValueLengthMode())
            headerValue = encodeURL(headerValue, 0);
          else
            headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());
          //Create base bt for response header
          NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
          if (1 == reqRespCapture.getCaptureLevel())
          {
            if (ndHttpCptureTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
            continue;
          }

          if(!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName))
            appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
          else
          {
            headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
          }
        }
        else
        {
          if (ndHttpCptureTraceLevel > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForResponse - cannot capture response headers. Servlet API doesn't support it");
        }
        if(NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
      }
    
      // At level 1 nothing was appended, so no record is flushed.
      if (1 == reqRespCapture.getCaptureLevel())
      {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      
      dumpMappingOfHdrNameIdWithValue(false);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForResponse", "Exception occured in getSpecifiedHeadersForResponse.....", e);
    }
}

  /**
   * Get Specified Headers For Response
   *
   * @param resheadermap response headers
   * @param reqRespCapture capture settings holding the headers to dump
   * @throws NoSuchMethodException
   */
  private static void getSpecifiedHeadersForResponseForPlay(Map resheadermap, NDHttpReqRespCaptureSettings reqRespCapture) throws NoSuchMethodException {
    // Play reader for the configured response header list. For each listed name it scans the map;
    // entries with a different key leave headerValue null and are skipped. A matching String value
    // is encoded and appended as a "13" pair. The condition slot gets that raw value, or null when
    // the header is absent. There is no BT creation or level check, because the caller has already
    // returned at level 1.
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForResponse() called. Going to dump specified headers for response");

    String headerValue = null;
    String headerValueForCondition = null;
    try {
      for (int i = 0; i < reqRespCapture.getHdrList().size(); i++) {
        String headerName = reqRespCapture.getHdrList().get(i);
        Iterator<Map.Entry<String, String>> entries = resheadermap.entrySet().iterator();
        headerValueForCondition = null;

        while (entries.hasNext()) {
          Map.Entry<String, String> entry = entries.next();
          String headerName1 = entry.getKey();
          headerValue = null;
          if (headerName.equals(headerName1))
            headerValue = entry.getValue();

          if (headerValue == null) {
            if (ndHttpCptureTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            continue;
          }
          if (NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);

          if (0 == reqRespCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());
          }

          if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
            appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
          } else {
            int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
          }
        }
        if (NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
      }

      // Dump 12 or 13 Record
      // isRequest = false; means dumping 13 record i.e for response
      dumpMappingOfHdrNameIdWithValue(false);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForResponseForPlay", "Exception occured in getSpecifiedHeadersForResponse.....", e);
    }
  }

  /**
   * Writes "12,<trxId>," for a request or "13,<trxId>," for a response. It follows this with the
   * pair buffer minus its last character and a newline (byte 10), then empties the buffer. The
   * dropped character is the trailing "|" after the last pair, or the "," after a lone status.
   * Example: buffer "200,5:<abc>|" gives "13,<trxId>,200,5:<abc>\n". The context byte array is
   * used as it is, so an overflow throws and is logged with nothing dumped.
   */
  private static void dumpMappingOfHdrNameIdWithValue(boolean isRequest) {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      byte byteRecord[] = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      sb.setLength(0);
      if (isRequest)
        sb.append("12,");
      else
        sb.append("13,");
      // The flowpath id from NDSys.getTrxId() ties the record to its flowpath.
      sb.append(NDSys.getTrxId()).append(',');

      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      // Length minus one, so the trailing separator is not copied; the newline is written in its
      // place.
      int headerNameValueIdLength = NDTransactionManager.getContext().getHeaderNameValueId().length() - 1;
      for (int i = 0; i < headerNameValueIdLength; i++) {
        byteRecord[i + sbLength] = (byte) NDTransactionManager.getContext().getHeaderNameValueId().charAt(i);
        count++;
      }

      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping mapping record of header name Id with header value: " + sb.toString() + NDTransactionManager.getContext().getHeaderNameValueId().toString());

      byteRecord[sbLength + headerNameValueIdLength] = 10;
      count++;

      NDDataDispatcher.dumpData(byteRecord, count);

      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpMappingOfHdrNameIdWithValue", "Exception occured in dumpMappingOfHdrNameIdWithValue.....", e);
    }
  }

  /**
   * Writes "18,<trxId>,<pairs>\n" from HeaderNameValueId with the same trailing-separator rule as
   * the mapping record, after resetting the context byte array. If that array is too small for the
   * pairs, a larger one is made by doubling the current length until it exceeds the pair length
   * plus one, and the prefix is copied again. The larger array is local to the call and not stored
   * in the context. Example: 1024 bytes and 3000 pair characters give 2048, then 4096, which
   * exceeds 3001.
   */
  private static void dump18Record() {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      NDTransactionManager.getContext().resetByteArraySys();
      byte byteRecord[] = NDTransactionManager.getContext().getByteArraySys();

      int count = 0;

      sb.setLength(0);
      sb.append("18,");
      sb.append(NDSys.getTrxId()).append(',');

      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      int headerNameValueIdLength = NDTransactionManager.getContext().getHeaderNameValueId().length() - 1;

      int currLength = byteRecord.length;
      int targetLength = currLength;

      if (currLength <= headerNameValueIdLength) {
        do {
          targetLength = targetLength * 2; // doubling value one by one
        } while (targetLength <= (headerNameValueIdLength) + 1);

        byteRecord = new byte[targetLength];

        // count restarts because the prefix bytes are counted again as they are copied into the
        // new array.
        count = 0;// setting value 0
        for (int i = 0; i < sbLength; i++) {
          byteRecord[count] = (byte) sb.charAt(i);
          count++;
        }
      }

      for (int i = 0; i < headerNameValueIdLength; i++) {
        byteRecord[i + sbLength] = (byte) NDTransactionManager.getContext().getHeaderNameValueId().charAt(i);
        count++;
      }

      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 18 record of header name Id with header value: " + sb.toString() + NDTransactionManager.getContext().getHeaderNameValueId().toString());

      byteRecord[sbLength + headerNameValueIdLength] = 10;
      count++;

      NDDataDispatcher.dumpData(byteRecord, count);

      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dump18Record", "Exception occured in dump18Record.....", e);
    }
  }

  /**
   * Dump 19 record for specific session attribute
   */

  public static void dump17Record() {
    // Writes the record for HeaderNameValueId2Specific with the prefix "19,<trxId>,", using the
    // same reset, growth and trailing-separator rules as dump18Record, then empties that buffer.
    // In this class it is called by the typed append methods when the buffer is full and by
    // dumpHttpRequest and dumpHttpResponse after each capture step that fills it.
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();

      NDTransactionManager.getContext().resetByteArraySys();
      byte byteRecord[] = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      sb.setLength(0);
      sb.append("19,");
      sb.append(NDSys.getTrxId()).append(',');

      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      int headerNameValueIdLength = NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() - 1;

      int currLength = byteRecord.length;
      int targetLength = currLength;

      // Same doubling rule as dump18Record.
      if (currLength <= headerNameValueIdLength) {
        do {
          targetLength = targetLength * 2; // doubling value one by one
        } while (targetLength <= (headerNameValueIdLength) + 1);

        byteRecord = new byte[targetLength];

        count = 0;// setting value 0
        for (int i = 0; i < sbLength; i++) {
          byteRecord[count] = (byte) sb.charAt(i);
          count++;
        }
      }

      for (int i = 0; i < headerNameValueIdLength; i++) {
        byteRecord[i + sbLength] = (byte) NDTransactionManager.getContext().getHeaderNameValueId2Specific().charAt(i);
        count++;
      }

      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 17 record of header name Id with header value: " + sb.toString() + NDTransactionManager.getContext().getHeaderNameValueId2Specific().toString());
      byteRecord[sbLength + headerNameValueIdLength] = 10;
      count++;

      NDDataDispatcher.dumpData(byteRecord, count);// dumping byte array

      NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0); // clearing builder
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dump17 Record", "Exception occured in dump17 Record.....", e);
    }
  }

  /**
   * Dumps field 6 record for a header name or value the first time it is seen and returns its id.
   *
   * @param headerNameOrValue
   */

  public synchronized static int getIDAndDumpHttpMetaRecord(String headerNameOrValue) {
    // Returns the id for a header name or value. The first time the exact string is seen, it
    // creates the id and writes its "6,<text>,<id>\n" meta record. The method is synchronized on
    // the class, so two threads seeing the same new string cannot both create an id for it. If
    // writing the record fails, the error is logged and the new id is still kept and returned. A
    // null argument makes ConcurrentHashMap.get throw NullPointerException before the try.
    Integer headerNameOrValueID = headerNameValueMap.get(headerNameOrValue);
    if (null != headerNameOrValueID) {
      if (ndHttpCptureTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping 6 Record for " + headerNameOrValue + ", as it is already dumped");
      return headerNameOrValueID;
    }

    try {
      // The id is created before the record is built, so it exists even if the write below fails.
      headerNameOrValueID = createHeaderNameValueMap(headerNameOrValue);

      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);// setting length to zero
      sb.append("6,");
      sb.append(headerNameOrValue).append(',');
      sb.append(headerNameOrValueID);
      sb.append("\n");
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 6 Record : " + sb.toString());
      int len = sb.length();
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();

      int count = 0;
      for (int i = 0; i < len; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;

      }
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getIDAndDumpHttpMetaRecord", "Exception occured in getIDAndDumpHttpMetarecord.....", e);
    }
    return headerNameOrValueID;
  }

  /**
   * Responsible for conducting URL Encoding.
   *
   * @param header
   * @param maxlength maximum length kept before encoding, 0 for no limit
   * @return the encoded value
   */

  public static String encodeURL(String header, int maxlength) {
		// Cuts the value to maxlength characters when maxlength is non-zero and the value is
		// longer. It then URL-encodes the value with the single-argument URLEncoder.encode, which
		// uses the platform default charset, turning spaces into "+" and reserved characters into
		// %XX sequences. Example: "a b/c" with maxlength 0 gives "a+b%2Fc"; with maxlength 3 it is
		// cut to "a b" and gives "a+b". A null value throws NullPointerException.
		int headerLength = header.length();
    if ((maxlength != 0) && (headerLength) > maxlength) {
			header = header.substring(0, maxlength);
		}		
    return URLEncoder.encode(header);
  }
  

  /**
   * Hands out the next id and stores it under the given string. Both its own synchronized modifier
   * and its caller getIDAndDumpHttpMetaRecord hold the class lock, so the increment and the put
   * cannot interleave with another thread's. Nothing in this class removes entries, so ids keep
   * rising for the life of the class.
   */
  private static synchronized int createHeaderNameValueMap(String headerNameOrValue) {
    httpHeaderNameOrValueId++;
    //Store header name or value and there index
    headerNameValueMap.put(headerNameOrValue, httpHeaderNameOrValueId);
    return httpHeaderNameOrValueId;
  }

  /**
   * Dumps a selected header or request parameter value for condition monitoring.
   *
   * @param hdrName
   * @param hdrVal
   */
  public static void handleConditionMonitorReqForMetadata(String hdrName, String hdrVal) {
    // Records a condition-related header or request parameter as a "12" pair. The name is prefixed
    // with "$" before its id is taken, so it gets a different id from a plain header of the same
    // name. The value is not URL-encoded here, only trimmed to the maximum field length.
    try {
      if (null == hdrVal || null == hdrName) {
        if (ndHttpCptureTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleConditionMonitorReqForMetadata method called.. Ignoring due to null value found.");
        return;
      }
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleConditionMonitorReqForMetadata method called.. where headerName : " + hdrName + " hdrVal : " + hdrVal);

      // adding dollar at the start of header name so as to differentiate it with the normal http header monitoring.
      int headerNameId = getIDAndDumpHttpMetaRecord("$" + hdrName);
      appendHeaderNameIdAndValue(headerNameId, hdrVal, 12);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "handleConditionMonitorReqForMetadata", "Exception  ", e);
    }
  }

  /**
   * URL-encodes a session attribute value in full, takes the name's id and appends the pair. A
   * type of -1 or below goes to HeaderNameValueId for the "18" record. A type of 0 or more goes to
   * HeaderNameValueId2Specific, with the type as field type.
   */
  public static void createMetaRecordForHttpSessionAttr(String name, String value, int type) {

    value = encodeURL(value, 0);
    int headerNameId = getIDAndDumpHttpMetaRecord(name);
    if(type > -1){
    	appendHeaderNameIdAndValue2SpecificSessAttr(headerNameId, type, value);
    }else {
    appendHeaderNameIdAndValue(headerNameId, value, 18);
    }

  }
  
  /**
   * Same as the three-argument form, except that the typed entry also carries mode and, for modes
   * 1 and 2, the method id and sequence number.
   */
  public static void createMetaRecordForHttpSessionAttr(String name, String value, int type, int mode, int mid) {

	    value = encodeURL(value, 0);
	    int headerNameId = getIDAndDumpHttpMetaRecord(name);
	    if(type > -1){
	    	appendHeaderNameIdAndValue2SpecificSessAttr(headerNameId, type, value, mode,mid);
	    }else {
	    appendHeaderNameIdAndValue(headerNameId, value, 18);
	    }

	  }


  /**
   * Keeps values shorter than MAX_FIELD_VALUE_LENGTH - 3 as they are. Anything at or above that
   * length is cut to that many characters plus "...", so the result is never longer than
   * MAX_FIELD_VALUE_LENGTH. Example: with a limit of 100, any value of 97 or more characters
   * becomes its first 97 characters plus "...".
   */
  private static String checkAndTrimValueUptoMaxChar(String headerValue) {
    int headerLen = headerValue.length();
    int maxChar = NDSessionCaptureSettings.MAX_FIELD_VALUE_LENGTH - 3;
    if (maxChar <= headerLen) {
      headerValue = headerValue.substring(0, maxChar) + "...";
    }

    return headerValue;
  }

  /**
   * True once the projected buffer length has reached MAX_RECORD_VALUE_LENGTH; the append methods
   * then flush before adding the new entry.
   */
  private static boolean validateIsNeedToDumpNow(int currLength) {
    if (currLength >= NDSessionCaptureSettings.MAX_RECORD_VALUE_LENGTH)
      return true;
    else
      return false;
  }
  
  /**
   * This method is to get the response headers map by reflection and dump it in case of play
   * @param obj
   */
	public static void dumpHttpResponseForPlay2_6(Object obj) {

    // Gets the response header map from a Play result object by invoking its own declared headers
    // method reflectively; getDeclaredMethod does not find inherited methods. The map is passed to
    // the normal-case Play dump. Two of the trace lines here are not guarded by the trace-level
    // check used elsewhere, and errors are logged only when the BCI error log level is above 1.
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponseForPlay2_6() called. Going to dump specified headers for response");

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponseForPlay2_6 " + obj.getClass().getName());
    try {
      Method headers = obj.getClass().getDeclaredMethod("headers");
      // setAccessible lets the call succeed when the declared method is not public.
      headers.setAccessible(true);

      Map<String, String> headersMap = (Map<String, String>) headers.invoke(obj);

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponseForPlay2_6 headersMap size " + headersMap.size());
      // Dump Response header
      dumpHttpResponseInNormalCaseForPlay(headersMap);

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseForPlay2_6", "Exception in dumpHttpResponseForPlay2_6 ", e);
    }
	
	}

  /** 
   * Resolving tag for global or pattern matching tag for request headers
   * @param headerName
   * @param headerValues
   * @param headerValue
   */
    private static void resolvingTagFromReqHeaders(String headerName, Collection<String> headerValues, String headerValue)
    {
      // Resolves transaction tags from one request header in two passes, so a header can match in
      // both. The first pass uses the current BT object's tags, if there is a BT object; the
      // second uses the global tag list. A null name is ignored, and errors are logged only above
      // BCI error log level 0.
      try
      {
        if(headerName != null)
        {
          ArrayList<NDTag> listOfTags = null;
          if (NDTransactionManager.getContext().getBTObj() != null)
            listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();

          if(listOfTags != null)
            NDSys.resolveTxTagsFromRequestHeader(headerName, headerValue, headerValues, listOfTags);

          if(NDTransactionTagsManager.globalTag != null)
            NDSys.resolveTxTagsFromRequestHeader(headerName, headerValue, headerValues, NDTransactionTagsManager.globalTag);
        }
      }
      catch(Exception e){
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "resolvingTagFromReqHeaders", "Exception occured in resolvingTagFromReqHeaders.....", e);
      }
    }

    /** 
     * Resolving tag for global or pattern matching tag for response headers
     * @param headerName
     * @param headerValues
     * @param headerValue
     */
    private static void resolvingTagFromResHeaders(String headerName, Collection<String> headerValues, String headerValue)
    {
      // Response counterpart: the same two passes, BT tags then global tags, through
      // NDSys.resolveTxTagsFromResponseHeader.
      try
      {
        if(headerName != null)
        {
          ArrayList<NDTag> listOfTags = null;
          if (NDTransactionManager.getContext().getBTObj() != null)
            listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();

          if(listOfTags != null)
            NDSys.resolveTxTagsFromResponseHeader(headerName, headerValue, headerValues, listOfTags);

          if(NDTransactionTagsManager.globalTag != null)
            NDSys.resolveTxTagsFromResponseHeader(headerName, headerValue, headerValues, NDTransactionTagsManager.globalTag);
        }
      }
      catch(Exception e){
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "resolvingTagFromResHeaders", "Exception occured in resolvingTagFromResHeaders.....", e);
      }
    } 
}

package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDReqHeaderDataBT;
import com.dorrerio.ndutils.bt.NDRespHeaderDataBT;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Captures HTTP request and response header names and values, encodes them, and records
 * them for the BT and condition-statistics logic.
 */
public class NDHttpCapture
{
  

  /**
   * This flag keeps a missing getHeaders method from being logged on every request. It is logged
   * once, or every time when trace is high enough. The request and response paths share this flag,
   * so whichever path logs first silences the other.
   */
  private static boolean isNoSuchMethodExceptionGetHeadersDumped = false;
  /**
   * This is the same once-only logging rule, applied to a missing getHeader method on the
   * response.
   */
  private static boolean isNoSuchMethodExceptionGetHeaderDumped = false;
  /**
   * The trace level is read once, when the class loads. Later changes to the capture settings are
   * not picked up unless this field is reassigned.
   */
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();

  /**
   * This records one response header. It takes either a collection of values or a single value
   * when headerValues is null. Capture level 1 only builds the base BT. Higher levels also append
   * the header record.
   */
  private static void dumpResponseHeaderValues(Collection<String> headerValues,
      String headerValue,
      String headerName,
      NDHttpReqRespCaptureSettings reqResCapture)
  {
    String headerValueForCondition = null;

    if (null == headerValues)
    {
      // A null single value still gets a base BT, carrying a null value. It then returns early, so
      // no condition statistic is saved for this header.
      if(headerValue == null)
      {
        if (ndHttpCptureTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);

        //Create base bt for response header even when the value is null
        NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
        return;
      }

      // The condition statistic keeps the raw value from before encoding. The length cut and
      // encoding below must not reach it.
      if(NDHttpConditionStats.getHttpMonitorEnabled())
        headerValueForCondition = headerValue;

      // Length mode 0 passes 0 as the length to encodeURL. Any other mode passes the configured
      // maximum value length.
      if (0 == reqResCapture.getHdrValueLengthMode())
        headerValue = encodeURL(headerValue, 0);
      else
        headerValue = encodeURL(headerValue, reqResCapture.getHdrValueMaxLength());
      //Create base bt for response header
      NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
      // At capture level 1 only the base BT is made, and no header record is appended. The
      // condition statistic is also skipped, because this returns before the save at the end.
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
      Iterator<String> itr1 = (Iterator<String>) headerValues.iterator();
      
      // With several values, each non-null value gets its own BT and record. The condition
      // statistic keeps only the last non-null raw value.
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
        // This continue only skips appending for this value. The loop still runs, so the condition
        // save after it still happens at level 1.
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
   * Header names in the configured header set get their value turned into an ID through the meta
   * record. Other headers have their encoded value appended inline. The 13 marks a response
   * header, and request paths pass 12.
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
   * The request headers are read through reflection, so any request object with getHeaders(String)
   * works. Only capture level 3 writes header records and condition statistics. Lower levels only
   * build the base BT.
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
      // If the method lookup fails, the whole pass stops, and the once-only handler below logs it.
      getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", new Class[]{String.class});
      for (int i=0; i < reqRespCapture.getHdrList().size(); i++)
      {
        String headerName = (String) reqRespCapture.getHdrList().get(i);
        
        try
        {
          // A ClassCastException here skips only this header name, and the remaining names are
          // still processed.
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

          // The record and the condition save happen per value, and only at level 3. The base BT
          // above is built at every level.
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
      
      // Below level 3 no records were appended, so the name-to-value mapping is not dumped.
      if (3 > reqRespCapture.getCaptureLevel())
      {
        if (ndHttpCptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning after setting HTTPResponseCode in thread local, as capture level for response is 1.");
        return;
      }
      // The true argument marks the mapping as coming from the request side, and the response path
      // passes false.
      dumpMappingOfHdrNameIdWithValue(true);
    }
    catch (NoSuchMethodException noSuchMethodException)
    {
      // This is logged once, unless the trace level is above 5.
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
   * This version is for a plain header map. A map value may be a String[] or a single String, and
   * other types are ignored. Key matching uses equals, so names must match exactly, including
   * case. No capture-level check is made here, so records are always appended.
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
        String headerName = (String) reqRespCapture.getHdrList().get(i);
        
        Iterator <Map.Entry<String, ?>> entries = reqHeaderMap.entrySet().iterator();
          while (entries.hasNext())
          {
            int count = 0;
            Map.Entry<String, ?> entry = entries.next();
            String headerName1 = entry.getKey();
            if(headerName.equals(headerName1))
            {
              // A single String is wrapped in a one-element array so that both shapes share the
              // loop below.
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
                
                // The name ID is fetched per value before encoding. This matches the order in the
                // response path.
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
        // The mapping is dumped once for each configured header name, inside the outer loop,
        // rather than once per request.
        dumpMappingOfHdrNameIdWithValue(true);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequestForPlay", "Exception occured in getSpecifiedHeadersForRequest.....", e);
    }
  }
  /**
   * This version is for a map of header name to a list of values. It follows the same rules as the
   * plain-map version: exact key match, no capture-level check, and one mapping dump per
   * configured name.
   */
  private static void getSpecifiedHeadersForRequestForPlay2_6(Map<String, List<String>> reqHeaderMap, NDHttpReqRespCaptureSettings reqRespCapture)
  {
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
        String headerName = (String) reqRespCapture.getHdrList().get(i);
        Iterator <Map.Entry<String, List<String>>> entries = reqHeaderMap.entrySet().iterator();
        while (entries.hasNext())
        {
            int count = 0;
            Map.Entry<String, List<String>> entry = entries.next();
            String headerName1 = entry.getKey();
            if(headerName.equals(headerName1))
            {
              List<String> values = entry.getValue();
            
              // A null list skips only this map entry, and the scan of the remaining entries goes
              // on.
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
        dumpMappingOfHdrNameIdWithValue(true);
      }
    }
    catch (Exception e)
    {
      // Errors here are logged only when BCI error logging is enabled. Otherwise they are dropped
      // silently.
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForRequestForPlay2_6", "Exception occured in getSpecifiedHeadersForRequest from play 2.6.....", e);
    }
  }

  /**
   * Both lookups are tried separately. getHeaders, which returns all values, is preferred.
   * getHeader, which returns one value, is the fallback. If neither exists, the header is only
   * traced as not capturable.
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
        // A missing getHeaders is not fatal here, because the fallback to getHeader below still
        // runs.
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
        String headerName = (String) reqRespCapture.getHdrList().get(i);

        // When getHeaders is present, getHeader is never used, even if it was found.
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
          Iterator<String> itr = (Iterator<String>) allHeaderValues.iterator();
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

            // The name ID is taken before the capture-level check. At level 1 it is fetched but no
            // record is appended.
            headerNameId = getIDAndDumpHttpMetaRecord(headerName);

            if (0 == reqRespCapture.getHdrValueLengthMode())
              headerValue = encodeURL(headerValue, 0);
            else
              headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());

            //Create base bt for response header
            NDRespHeaderDataBT.createResponseHeaderBaseBt(headerName, headerValue);
            // At level 1, each value gets only its base BT, and the loop moves on to the next
            // value.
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
          try
          {
            // getHeader yields at most one value. Further values of a repeated header are not seen
            // on this path.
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
        // The save runs for every configured name, even when no value was read on this pass.
        if(NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
      }
    
      // At level 1 nothing was appended, so the mapping dump is skipped.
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

}

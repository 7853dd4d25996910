/*
 * Captures HTTP request headers, response headers and query-string parameters as session meta
 * records through NDHttpCapture.createMetaRecordForHttpSessionAttr. Headers are read by
 * reflection, so the request or response arrives as a plain Object and only needs getHeaderNames
 * and getHeaders(String) methods. Each method reads a static flag in NDSessionCaptureSettings.
 * When the flag is off, every name/value pair is recorded with type 0. When it is on, only names
 * found in the matching settings map are recorded: the full value, slices cut between configured
 * left and right bounds, or both, as set by the first entry's dump mode. The three paths share the
 * same slicing steps and trace-level gates, and each catches and optionally logs its exceptions
 * instead of throwing them to the caller.
 */
package com.dorrerio.ndutils.session;

import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 
 * This class deals with Http Header & Request Parameter Capturing.
 * These functionalities are for Normal and Specific capturing.
 *
 */
public class NDCustomDataHeader {

  /**
   * 
   * This method represents Http Request Header Capturing.
   * @param httpServletRequestObj
   */
  public static void handleCapturedHttpHeaders(Object httpServletRequestObj) {
    String headerName = null;
    String headerValue = null;
    Enumeration headerNamesForRequest = null;
    Enumeration<String> allHeaderValues = null;
    NDCustomDataHeaderSettings hdrObj;
    ArrayList<NDCustomDataHeaderSettings> headerBeanListObj;
    NDSessionCaptureSettings ndSessionSettings;
    try {
      // Both methods are looked up on the runtime class. If either is missing, getMethod throws,
      // and the outer handler logs and returns without capturing anything.
      Method getHeaders = httpServletRequestObj.getClass().getMethod("getHeaders", String.class);
      Method getHeaderNames = httpServletRequestObj.getClass().getMethod("getHeaderNames");
      if (null != getHeaderNames) {
        // The names must come back as an Enumeration. Any other type raises ClassCastException
        // here, and only the outer handler catches that.
        headerNamesForRequest = (Enumeration) getHeaderNames.invoke(httpServletRequestObj);
        while (headerNamesForRequest.hasMoreElements()) {
          headerName = (String) headerNamesForRequest.nextElement();  
          try {
            // Only the first value of a repeated header is captured. A header whose values are not
            // an Enumeration of strings goes to the ClassCastException handler, which skips that
            // header and keeps the loop running.
            allHeaderValues = (Enumeration) getHeaders.invoke(httpServletRequestObj, headerName);
            headerValue = allHeaderValues.nextElement();
          } catch(ClassCastException cce) {
            continue;
          }
   
         // To check if Specific Custom Header Capturing is not enabled  
         if(!NDSessionCaptureSettings.isSpecficCustomHeaderCapturing) { 
           // Create Meta Record with HeaderName and HeaderValue for Normal Header Capture
           NDHttpCapture.createMetaRecordForHttpSessionAttr(headerName, headerValue, 0);
         } else {
          // The header name is lower-cased before the lookup, so the map needs lower-case keys for
          // a header to match. A header with no entry produces no record at all.
          headerBeanListObj = NDSessionCaptureSettings.putInCaptureHttpHeaderMap.get(headerName.toLowerCase());
          if (headerBeanListObj != null) { // if null check means this headername capturing is not configured for capture
            // The dump mode of this first entry governs every entry in the list. A null first
            // entry means the header is skipped.
            NDCustomDataHeaderSettings firstBeanObj = headerBeanListObj.get(0);
            /*
             * Entry exist for this headername but in Map combination of valuedecode and leftbound-rightbound 
             * combination is not given for any entry
             */  
            if (null == firstBeanObj) {      
              continue;
            }
            
            // Modes: 1 gives slices only, 2 gives the full value only, and 3 or more gives both.
            // Below 1 nothing is recorded, because the boundary loop below does no work.
            int mode = firstBeanObj.getDumpMode();
            // Create Meta Record with HeaderName and HeaderValue for Specific Header Capture
            if (mode >= 2) { //Capture Full value         
              NDHttpCapture.createMetaRecordForHttpSessionAttr(headerName, headerValue, 0);
            }
            
            if (mode == 2) { // Capture Full value only   
              continue;
            }
            
            // Each entry is a separate extraction format applied to the same header value. Every
            // format that matches produces its own record under its own display name.
            for(Iterator<NDCustomDataHeaderSettings> itr= headerBeanListObj.iterator(); itr.hasNext();) { 
              hdrObj = itr.next();
                if(mode >= 1) { // Capture Boundary
                  try {
                    String fieldName = hdrObj.getDisplayName();
                    int fieldType = hdrObj.getType();
                    String leftBound = hdrObj.getLeftBound();
                    String rightBound = hdrObj.getRightBound();
                    // An entry without a display name produces no record, only a trace line when
                    // the trace level is above 1.
                    if (null != fieldName && !"".equals(fieldName)) {                      
                      int endIndex = 0;
                      int beginIndex = -1;
                      int valueStartIndex = 0;
                      // With a left bound, the slice starts just after its first occurrence,
                      // searched from index 0. If the bound is absent, beginIndex stays -1 and the
                      // check below skips this entry.
                      if (null != leftBound) {
                        valueStartIndex = leftBound.length();
                        beginIndex = headerValue.indexOf(leftBound, endIndex);
                        valueStartIndex = valueStartIndex + beginIndex;
                      } else {
                        // Without a left bound, beginIndex is still -1, so the slice starts at
                        // index 0.
                        valueStartIndex = beginIndex + 1;
                      }                     
                      
                      // The right bound is searched from the slice start, so text inside the left
                      // bound cannot match it. If it is absent, endIndex is -1 and substring
                      // throws; the handler below absorbs that.
                      if (null != rightBound) {
                        endIndex = headerValue.indexOf(rightBound, valueStartIndex);
                      } else {
                        endIndex = headerValue.length();
                      }
                      
                      // This check must run before substring, because a missing left bound leaves
                      // a start index computed from -1.
                      if (-1 == beginIndex && null != leftBound) { 
                        // no matching leftbound for this format found 
                        // so continue with next format 
                        if (NDSys.getBCITrace() > 1) { 
                          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Failed case in Request parameter capturing :  " +
                            " DisplayName :" + hdrObj.getDisplayName() + " leftbound :  " + hdrObj.getLeftBound() + " RightBound :  " +  hdrObj.getRightBound());
                        }
                        // For request headers, a missing left bound moves on to the next entry,
                        // as the response and parameter paths also do.
                        continue; 
                      }                            
                     
                      // Example: value "id=42;x", left bound "id=", right bound ";" gives start 0
                      // + 3 = 3 and end indexOf(";", 3) = 5, so the slice is "42".
                      String fieldValueStr = headerValue.substring(valueStartIndex, endIndex);
                      ndSessionSettings = NDSettings.ndSessionSettings;
                      if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 3) { 
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Fetched value is : " + fieldValueStr);
                      }
                      // Slices use the configured display name and type, while full-value records
                      // use the header name and type 0.
                      NDHttpCapture.createMetaRecordForHttpSessionAttr(fieldName, fieldValueStr, fieldType);
                    } else {
                      ndSessionSettings = NDSettings.ndSessionSettings;
                      if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Specific value is getting null for fieldName : ");
                      }
                    }
                  } catch (StringIndexOutOfBoundsException e) {
                    // A failed slice, such as a right bound that is not found, is logged above
                    // trace level 1, and the loop moves on to the next format.
                    ndSessionSettings = NDSettings.ndSessionSettings;
                    if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
                      NDListener.logBCIError(Server.TestRunIDValue, "NDCustomDataHeaader", "handleCapturedHttpHeaders", 
                        "Exception in Capturing Specific list of header name and values ", e);
                    }
                  }
                }
            }
          }  
        }
        }
      } else {
        ndSessionSettings = NDSettings.ndSessionSettings;
        if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getHeadersName is found null so returning from here");
        }
      }
    } catch (Exception e) {
      // Reflection failures and other unexpected exceptions end capture for the remaining headers
      // of this request. Records already created stay in place.
      ndSessionSettings = NDSettings.ndSessionSettings;
      if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
        NDListener.logBCIError(Server.TestRunIDValue, "NDCustomDataHeader", "handleCapturedHttpHeaders", 
          "Exception is occured during Custom Data Header Capturing ", e);
      }
    }
  }
  
  /**
   * 
   * This method represents Http Response Header Capturing.
   * @param httpServletResponseObj
   */
  public static void handleCapturedHttpRespHeaders(Object httpServletResponseObj) {
    String headerName = null;
    String headerValue = null;
    Collection<String> headerNamesForResponse = null;
    Collection<String> allHeaderValues = null;
    NDCustomDataHeaderSettings hdrObj;
    ArrayList<NDCustomDataHeaderSettings> headerBeanListObj;
    NDSessionCaptureSettings ndSessionSettings;

    try {
      Method getHeaders = httpServletResponseObj.getClass().getMethod("getHeaders", String.class);
      Method getHeaderNames = httpServletResponseObj.getClass().getMethod("getHeaderNames");
      if (null != getHeaderNames) {  
        // Response header names come back as a Collection, not as an Enumeration like on the
        // request side.
        headerNamesForResponse = (Collection) getHeaderNames.invoke(httpServletResponseObj);
          for(Iterator<String> itr = headerNamesForResponse.iterator(); itr.hasNext();) {
            headerName = itr.next();
            try {
              // Every value of a repeated response header is processed, each through the full
              // plain or specific path, so one header can yield several records. A
              // ClassCastException from either cast drops only that header, silently.
              allHeaderValues = (Collection)getHeaders.invoke(httpServletResponseObj, headerName);
              for(Iterator<String> itrValue = allHeaderValues.iterator(); itrValue.hasNext();) {
             
                headerValue = itrValue.next();
                // To check if Specific Custom Header Capturing is not enabled  
                if(!NDSessionCaptureSettings.isSpecficCustomResHeaderCapturing) {    
                  // Send Meta Record with Response HeaderName and HeaderValue for Normal Header Capture
                  NDHttpCapture.createMetaRecordForHttpSessionAttr(headerName, headerValue, 0);
                } else {
                  // As on the request side, the lookup uses the lower-cased name, so map keys must
                  // be lower-case.
                  headerBeanListObj = NDSessionCaptureSettings.putInCaptureHttpResHeaderMap.get(headerName.toLowerCase());
          
                  if (headerBeanListObj != null) { // if null check means this response headername capturing is not configured for capture
                    NDCustomDataHeaderSettings firstBeanObj = headerBeanListObj.get(0);
                      
                    // A continue here, and at the mode check below, moves to the next value of the
                    // same header, not to the next header.
                    if (null == firstBeanObj) {      
                      /*
                       * Entry exist for this response headername but in Map combination of valuedecode and leftbound-rightbound 
                       */
                      continue;
                    }  
                      
                    // Same mode rules as for request headers: 1 slices, 2 full value, 3 or more
                    // both.
                    int mode = firstBeanObj.getDumpMode();
                    // Create Meta Record with HeaderName and HeaderValue for Specific Header Capture
                    if (mode >= 2) { //Capture Full value
                      NDHttpCapture.createMetaRecordForHttpSessionAttr(headerName, headerValue, 0);
                    }
                      
                    if (mode == 2) { // Capture Full value only
                      continue;
                    }
                      
                    // Each configured format is tried against the current header value on its own,
                    // and each match yields a separate record.
                    for(Iterator<NDCustomDataHeaderSettings> itrResValue = headerBeanListObj.iterator(); itrResValue.hasNext();) { 
                      hdrObj = itrResValue.next();
                      if(mode >= 1) { // Capture Boundary   
                        try {
                          String fieldName = hdrObj.getDisplayName();
                          int fieldType = hdrObj.getType();
                          String leftBound = hdrObj.getLeftBound();
                          String rightBound = hdrObj.getRightBound();
                          if (null != fieldName && !"".equals(fieldName)) {
                            int endIndex = 0;
                            int beginIndex = -1;
                            int valueStartIndex = 0;
                            if (null != leftBound) {
                              valueStartIndex = leftBound.length();
                              // The left bound is searched from index 0 of this single value. The
                              // slice starts right after the bound.
                              beginIndex = headerValue.indexOf(leftBound, endIndex);
                              valueStartIndex = valueStartIndex + beginIndex;
                            } else {
                              valueStartIndex = beginIndex + 1;
                            }
                            
                            if (null != rightBound) {
                              // A right bound that is not found leaves endIndex at -1, so
                              // substring throws and the handler below logs it.
                              endIndex = headerValue.indexOf(rightBound, valueStartIndex);
                            } else {
                              endIndex = headerValue.length();
                            }
                              
                            // A missing left bound moves on to the next entry for this value.
                            if (-1 == beginIndex && null != leftBound) {
                              /*
                               * No matching leftbound for this format found.
                               * So continue with next format of this header value
                               */
                              continue; 
                            }
                              
                            // The slice lies between the two bounds, or runs to the end of the
                            // value when there is no right bound. A missing left bound was skipped
                            // just above without any trace line, unlike the request path.
                            String fieldValueStr = headerValue.substring(valueStartIndex, endIndex);
                            ndSessionSettings = NDSettings.ndSessionSettings;
                            if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 3) { 
                              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Fetched value is : " + fieldValueStr); 
                            }
                            NDHttpCapture.createMetaRecordForHttpSessionAttr(fieldName, fieldValueStr, fieldType);
                          } else {
                            /*
                             * FieldName is null which is not suppose to be the case.
                             * So print in trace
                             */
                            ndSessionSettings = NDSettings.ndSessionSettings;
                            if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
                              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Specific value is getting null for fieldName : ");
                            }
                          }
                        } catch(StringIndexOutOfBoundsException e) {
                          // One failed format is logged above trace level 1, and the remaining
                          // formats and values are still tried.
                          ndSessionSettings = NDSettings.ndSessionSettings;
                          if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
                            NDListener.logBCIError(Server.TestRunIDValue, "NDCustomDataHeaader", "handleCapturedHttpHeaders", 
                              "Exception in Capturing Specific list of header name and values ", e);
                            }
                        } 
                      }
                    }
                  }   
                }   
              }
            } catch(ClassCastException cce) {
            }
          }
      } else {
        ndSessionSettings = NDSettings.ndSessionSettings;
        if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getHeadersName is found null so returning from here");
        }
      }
    } catch(Exception e) {
      // Any other failure stops capture for the rest of this response's headers.
      ndSessionSettings = NDSettings.ndSessionSettings;
      if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
        NDListener.logBCIError(Server.TestRunIDValue, "NDCustomDataHeader", "handleCapturedHttpRespHeaders", 
          "Exception is occured during Custom Data Header Capturing ", e);
      }
    }
  }
  
  /**
   * Splits a raw query string on '=' and '&' and records parameters the same way the header
   * methods record headers. Names and values are used exactly as they appear, with no URL
   * decoding.
   */
  public static void handleCapturedHttpReqParameter(String queryParameter) { 
    // A null or whitespace-only query string produces no records.
    if (null == queryParameter || "".equals(queryParameter.trim()))
      return;
   
    int startIdx = 0;
    int equalIdx = -1;
    int andIdx = -1;
    String paramName = null;
    String paramVal = null;
    int count = 0;
    
    NDCustomDataReqParameter prmObj;
    ArrayList<NDCustomDataReqParameter> paramBeanListObj;
    NDSessionCaptureSettings ndSessionSettings;
    
    try {
    // At most 256 pairs are read, and any further pairs are ignored. The count rises on every
    // pass, including passes that skip a parameter.
    while(count < 256){
      count++;
      // Parsing stops at the first point after startIdx where no '=' remains.
      equalIdx = queryParameter.indexOf('=', startIdx);
      if(-1 == equalIdx) { 
        return;
      }
      // Example: for "a=1&b=2", the first pass gives name "a", andIdx 3, value "1", startIdx 4.
      // The second gives "b", andIdx -1 becoming 7, value "2", startIdx 8. The third pass finds no
      // '=' and returns. A segment with no '=', as in "a&b=2", is absorbed into the next name,
      // giving "a&b".
      paramName = queryParameter.substring(startIdx, equalIdx);
      
      // The '&' is searched from the '=', so a value runs to the next '&', and any further '='
      // before it stays in the value: "x=a=b&c=1" gives value "a=b".
      andIdx = queryParameter.indexOf('&', equalIdx);
      if (andIdx == -1) {
        andIdx = queryParameter.length();
      }
      paramVal = queryParameter.substring(equalIdx + 1, andIdx);
      // After the last pair, startIdx becomes length + 1. indexOf from that start returns -1,
      // which ends the loop.
      startIdx = andIdx + 1;
      
      // To check if Specific Custom Req Parameter Capturing is not enabled  
      if(!NDSessionCaptureSettings.isSpecficCustomReqParameterCapturing) {
        // Send Meta Record with ParameterName and ParameterValue for Normal Request Parameter
        NDHttpCapture.createMetaRecordForHttpSessionAttr(paramName, paramVal, 0);
      } else {
        // Unlike the header lookups, the name is not lower-cased, so parameter matching is
        // case-sensitive.
        paramBeanListObj = NDSessionCaptureSettings.putInCaptureHttpReqParameterMap.get(paramName);  
        
        if (paramBeanListObj != null) { // if null check means this paramname capturing is not configured for capture
          // The first entry's dump mode governs all entries for this parameter. A null first entry
          // skips the parameter.
          NDCustomDataReqParameter firstBeanObj = paramBeanListObj.get(0);
         
          if (null == firstBeanObj) {
            /*
             * Entry exist for this paramName but in Map combination of valuedecode and leftbound-rightbound 
             */
            continue;
          }  
          
          // Same mode rules as the header paths: 1 slices, 2 full value, 3 or more both.
          int mode = firstBeanObj.getDumpMode();
          // Create Meta Record with ParamName and ParamVal for Specific Request Parameter Capture
          if (mode >= 2) { //Capture Full value
            NDHttpCapture.createMetaRecordForHttpSessionAttr(paramName, paramVal, 0);
          }
          
          if (mode == 2) { // Capture Full value only 
            continue;
          }
          
          // Each configured format slices the same parameter value on its own and yields its own
          // record.
          for (Iterator<NDCustomDataReqParameter> itr = paramBeanListObj.iterator(); itr.hasNext();) {
            prmObj = itr.next();
            if(mode >= 1) { // Capture Boundary
              try {
                String fieldName = prmObj.getDisplayName();
                int fieldType = prmObj.getType();
                String leftBound = prmObj.getLeftBound();
                String rightBound = prmObj.getRightBound();
                if (null != fieldName && !"".equals(fieldName)) {
                  int endIndex = 0;
                  int beginIndex = -1;
                  int valueStartIndex = 0;
                  if (null != leftBound) {
                    valueStartIndex = leftBound.length();
                    // Bounds are searched inside the parameter value only, never across the whole
                    // query string.
                    beginIndex = paramVal.indexOf(leftBound, endIndex);
                    valueStartIndex = valueStartIndex + beginIndex;
                  } else {
                    valueStartIndex = beginIndex + 1;
                  }
            
                  if (null != rightBound) {
                    // A right bound that is not found gives -1, and the substring below then
                    // throws into the handler.
                    endIndex = paramVal.indexOf(rightBound, valueStartIndex);
                  } else {
                    endIndex = paramVal.length();
                  }
                  
                  if (-1 == beginIndex && null != leftBound) {
                    /*
                     * No matching leftbound for this format found.
                     * So continue with next format of this parameter
                     */
                    
                    continue;
                  }
                  
                  // Example: value "k:7|z", left bound "k:", right bound "|" gives start 2, end 3,
                  // slice "7".
                  String fieldValueStr = paramVal.substring(valueStartIndex, endIndex);
                  ndSessionSettings = NDSettings.ndSessionSettings;
                  if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 3) { 
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Fetched value is : " + fieldValueStr); 
                  }
                  NDHttpCapture.createMetaRecordForHttpSessionAttr(fieldName, fieldValueStr, fieldType);
                } else {
                  /*
                   * FieldName is null which is not suppose to be the case.
                   * So print in trace
                   */
                  ndSessionSettings = NDSettings.ndSessionSettings;
                  if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Specific value is getting null for fieldName : ");
                  }
                }
              } catch(StringIndexOutOfBoundsException e) {
                // A failed slice is logged above trace level 1, and the next format is still
                // tried.
                ndSessionSettings = NDSettings.ndSessionSettings;
                if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
                  NDListener.logBCIError(Server.TestRunIDValue, "NDCustomDataHeaader", "handleCapturedHttpReqParameter", 
                    "Exception in Capturing Specific list of header name and values ", e);
                }
              }
            }
          }
        } else {
          // A parameter with no configured entry is only traced above level 1. Parsing then
          // continues with the next pair.
          ndSessionSettings = NDSettings.ndSessionSettings;
          if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "queryParameter is found null so returning from here");
          }
        }
      }
    }
    } catch (Exception e) {
      // Any unexpected exception ends parsing for the rest of the query string. Records already
      // created stay in place.
      ndSessionSettings = NDSettings.ndSessionSettings;
      if (NDSessionCaptureSettings.sessionCapturingTraceLevel > 1) { 
        NDListener.logBCIError(Server.TestRunIDValue, "NDCustomDataHeader", "handleCapturedHttpReqParameter", 
          "Exception is occured during Custom Req Parameter Capturing ", e);
      }
    }
  }  
}

/*
 * Parses a space-separated on/off keyword into static switches, then uses those switches to choose
 * which incoming trace headers seed the current transaction's trace context. parseOtlHeaders
 * drives the flow: for each enabled format it calls a check method that reads raw header values
 * from the request through reflection, and a validate method that parses the ids. On success the
 * validate method stores the ids via setOtlHeaders. If no format succeeds,
 * generateAndSetOtlHeaders fills the context from the transaction id. The static flags are shared
 * by every caller, so setEnableOTELStandardIntegration must run before headers are parsed.
 */
package com.dorrerio.ndutils.otel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class NDOtelStandardSetting
{
  /**
   * Master switch; resetEnablers leaves it untouched, so it changes only in
   * setEnableOTELStandardIntegration.
   */
  public static boolean isOTELStandardEnabled = false;
  /**
   * Each of the following flags maps to one fixed position of the split keyword, starting at index
   * 1 for this one and ending at index 8.
   */
  public static boolean isOpenTelemetryHeaderEnabled = false;
  public static boolean isB3HeaderEnabled = false;
  public static boolean isXb3HeaderEnabled = false;
  public static boolean isTransactionSpansEnabled = false;
  public static boolean isDbSpansEnabled = false;
  public static boolean isHttpSpansEnabled = false;
  public static boolean isMessagingSpansEnabled = false;
  public static boolean isMethodsSpansEnabled = false;
  
  /**
   * Clears every per-feature flag but not the master switch, so the disabled branch and
   * enablingStates both start from all-false.
   */
  public static void resetEnablers()
  {
    isOpenTelemetryHeaderEnabled = false;
    isB3HeaderEnabled = false;
    isXb3HeaderEnabled = false;
    isTransactionSpansEnabled = false;
    isDbSpansEnabled = false;
    isHttpSpansEnabled = false;
    isMessagingSpansEnabled = false;
    isMethodsSpansEnabled = false;
  }

  public static void setEnableOTELStandardIntegration(String enableOTELStandardBody)
  {
    try
    {
      if(enableOTELStandardBody != null)
      {
        // The keyword arrives URL-encoded, so "%20" separates the fields, e.g. "1%201%200%201"
        // gives ["1","1","0","1"]: OTel header on, B3 off, X-B3 on, all later flags false. An
        // empty string yields [""], which counts as disabled; a null body leaves all state
        // unchanged.
        String[] bodyCapture = enableOTELStandardBody.split("%20");
        if(bodyCapture[0].equals("1"))
        {
          isOTELStandardEnabled = true;
          enablingStates(bodyCapture,bodyCapture.length);
        }
        else
        {
          isOTELStandardEnabled = false;
          resetEnablers();
        }
      }
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, " NDOtelStandardSetting","setEnableOTELStandardIntegration","Exception occurred while parsing enableOTELStandardBody keyword, value passed is ",e);
    
    }
  }
  
  /**
   * Resetting first means any position missing from a short keyword ends up false rather than
   * keeping its earlier value; only the exact text "1" turns a flag on.
   */
  public static void enablingStates(String[] values ,int length)
  {
    resetEnablers();
    
    if(length > 1)
      isOpenTelemetryHeaderEnabled = values[1].equals("1");
    
    if(length > 2)
      isB3HeaderEnabled = values[2].equals("1");
    
    if(length > 3)
      isXb3HeaderEnabled = values[3].equals("1");
    
    if(length > 4)
      isTransactionSpansEnabled = values[4].equals("1");
    
    if(length > 5)
      isDbSpansEnabled = values[5].equals("1");
    
    if(length > 6)
      isHttpSpansEnabled = values[6].equals("1");
    
    if(length > 7)
      isMessagingSpansEnabled = values[7].equals("1");
    
    if(length > 8)
      isMethodsSpansEnabled = values[8].equals("1");
    
  }
  
  public static boolean checkValidateAndSetOtlHeaders(Object reqObj,Method method,String service) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    String traceParent = null;
    String traceState = null;
    Method element;
    boolean value = false;
    
    // Undertow-style lookups return a value holder whose element() gives the first header value,
    // and a null holder means the header is absent. Other requests are read through a
    // getHeader(String) that returns the string directly.
    if(service.equals("undertow"))
    {
      Object HeaderValue = method.invoke(reqObj, "traceparent");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        traceParent = (String) element.invoke(HeaderValue);
      }
      
      HeaderValue  = method.invoke(reqObj, "tracestate");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        traceState = (String) element.invoke(HeaderValue);
      }
      
    }
    else
    {
      // getDeclaredMethod finds only methods declared on the request's own runtime class, so an
      // inherited getHeader raises NoSuchMethodException to the caller.
      Method getHeader = reqObj.getClass().getDeclaredMethod("getHeader", new Class[] { String.class });
      getHeader.setAccessible(true);
      traceParent =  (String) getHeader.invoke(reqObj, "traceparent");   
      traceState  = (String) getHeader.invoke(reqObj, "tracestate");
    }
    
    // A tracestate without a traceparent is ignored, and false lets the next header type be tried.
    if(traceParent != null)
      value = validateAndSetOtlHeaders(traceParent, traceState);
    
    return value;
  }

  public static boolean validateAndSetOtlHeaders(String traceParent, String traceState)
  {
    boolean value = false;
    // A value such as "00-<trace>-<parent>-01" splits into exactly four parts. Index 1 is the
    // trace id and index 2 the parent id; any other part count returns false.
    String[] arr = traceParent.split("-");
    if(arr.length != 4)
      return value;
    // Hex ids are parsed only to reject all-zero values; a non-hex id returns false so the next
    // header type is tried.
    BigInteger checkTraceId;
    BigInteger checkParentId;
    try
    {
      checkTraceId  = new BigInteger(arr[1], 16);
      checkParentId  = new BigInteger(arr[2], 16);
    }
    catch(NumberFormatException e)
    {
      return value;
    }
    if(!checkTraceId.equals(BigInteger.ZERO) && !checkParentId.equals(BigInteger.ZERO))
    {
      setOtlHeaders(arr[1] , arr[2],traceState);
      value = true;
    }  
    return value;
  }
  
  /**
   * The trace state is written on both paths, so a state left from an earlier request is replaced
   * by null when none came. The span id is set last, after the trace and parent ids are in place.
   */
  public static void setOtlHeaders(String traceId, String parentId, String traceState)
  {
    NDTransactionManager.getContext().setOtelTraceID(traceId,1);
    NDTransactionManager.getContext().setOtelParentID(parentId,1);
    if(traceState != null)
      NDTransactionManager.getContext().setOtelTraceState(traceState);
    else
      NDTransactionManager.getContext().setOtelTraceState(null);
    
    NDTransactionManager.getContext().setOtelSpanId();
  }

  /**
   * Mirrors the traceparent check but reads the single b3 header, taking tracestate from its
   * separate header.
   */
  public static boolean checkValidateAndSetB3Headers(Object reqObj, Method method, String service) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
  {
    boolean value = false;
    String b3 = null;
    Method element;
    String traceState = null;
    
    if(service.equals("undertow"))
    {
      Object HeaderValue  = method.invoke(reqObj, "b3");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        b3 = (String) element.invoke(HeaderValue);
      }
      HeaderValue  = method.invoke(reqObj, "tracestate");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        traceState = (String) element.invoke(HeaderValue);
      }
    }
    else
    {
      Method getHeader = reqObj.getClass().getDeclaredMethod("getHeader", new Class[] { String.class });
      getHeader.setAccessible(true);
      b3 =  (String) getHeader.invoke(reqObj, "b3"); 
      traceState  = (String) getHeader.invoke(reqObj, "tracestate");
    }
    
    if(b3 != null)
      value = validateAndSetB3Headers(b3, traceState);
    
    return value;
  }
  
  public static boolean validateAndSetB3Headers(String b3, String tracestate)
  {
    boolean value = false;
    // Only a four-part value such as "a-b-1-c" is accepted, with index 0 used as the trace id and
    // index 1 as the parent id. Shorter forms like "a-b" return false.
    String[] arr = b3.split("-");
    if(arr.length != 4)
      return value;
    // Unlike the traceparent path, no NumberFormatException is caught here, so a non-hex id
    // escapes to parseOtlHeaders and stops the remaining fallbacks.
    BigInteger checkTraceId  = new BigInteger(arr[0], 16);
    BigInteger checkParentId  = new BigInteger(arr[1], 16);
    if(!checkTraceId.equals(BigInteger.ZERO) && !checkParentId.equals(BigInteger.ZERO))
    {
      setOtlHeaders(arr[0] , arr[1],tracestate);
      value = true;
    }  
    return value;
  }

  /**
   * X-B3 carries ids in separate headers, and X-B3-SpanId becomes the parent id. Both ids must be
   * present; with only one, false is returned.
   */
  public static boolean checkValidateAndSetXb3Headers(Object reqObj, Method method, String service) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    String xb3TraceId = null;
    String xb3ParentId = null;
    String traceState = null;
    Method element;
    boolean value = false;
    if(service.equals("undertow"))
    {
      Object HeaderValue  = method.invoke(reqObj, "X-B3-TraceId");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        xb3TraceId = (String) element.invoke(HeaderValue);
      }
      HeaderValue  = method.invoke(reqObj, "X-B3-SpanId");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        xb3ParentId = (String) element.invoke(HeaderValue);
      }
      HeaderValue  = method.invoke(reqObj, "tracestate");
      if(HeaderValue != null)
      {
        element = HeaderValue.getClass().getMethod("element");
        traceState = (String) element.invoke(HeaderValue);
      }
    }
    else
    {
      Method getHeader = reqObj.getClass().getDeclaredMethod("getHeader", new Class[] { String.class });
      getHeader.setAccessible(true);
      xb3TraceId =  (String) getHeader.invoke(reqObj, "X-B3-TraceId");   
      xb3ParentId  = (String) getHeader.invoke(reqObj, "X-B3-SpanId");
      traceState  = (String) getHeader.invoke(reqObj, "tracestate");
    }
    
    if(xb3TraceId != null && xb3ParentId != null)
      value = validateAndSetXb3Headers(xb3TraceId, xb3ParentId,traceState);
    
    return value;
  }

  public static boolean validateAndSetXb3Headers(String traceId, String parentId, String traceState)
  {
    boolean value = false;
    // The whole header values are parsed without splitting, and a non-hex value throws instead of
    // returning false.
    BigInteger checkTraceId  = new BigInteger(traceId, 16);
    BigInteger checkParentId  = new BigInteger(parentId, 16);
    if(!checkTraceId.equals(BigInteger.ZERO) && !checkParentId.equals(BigInteger.ZERO))
    {
      setOtlHeaders(traceId , parentId,traceState);
      value = true;
    }  
    return value;
  }

  /**
   * With no usable incoming header, the current transaction id serves as both trace id and parent
   * id, so the trace starts here. These values are stored with flag 0, where incoming ids use 1.
   */
  public static void generateAndSetOtlHeaders() {
    String currentFlowPathId = NDTransactionManager.getContext().getTrxId();
    NDTransactionManager.getContext().setOtelParentID(currentFlowPathId,0);
    NDTransactionManager.getContext().setOtelTraceID(currentFlowPathId,0);
    NDTransactionManager.getContext().setOtelSpanId();
    NDTransactionManager.getContext().setOtelTraceState(null);
  }
  
  public static void parseOtlHeaders(Object reqObj, Method method, String service) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    //check the request object state according to service
    boolean reqObjState = false;
    // An undertow header map whose toString is "{}" has no headers at all, so it is treated like a
    // null request and only logged.
    if(service.equals("other") && reqObj != null )
      reqObjState = true;
    else if(service.equals("undertow") && reqObj != null && !reqObj.toString().equals("{}") )
      reqObjState = true;
    
    if(reqObjState)
    {
      //it will first check the otl header presence and then validate it
      //if otl is not present or it not satisfizes the condition then next header will check
      //here header will execute in a seq
      //if any header present but its not satisfize the condition then next priority header searched 
      //order of priority is OTL->XB3->B3->generated header
      boolean headerNotSet = true;
      // Each later check runs only while headerNotSet is still true, so the first format that
      // validates wins and later headers are never read.
      if(isOpenTelemetryHeaderEnabled && checkValidateAndSetOtlHeaders(reqObj,method,service))
        headerNotSet = false;
      
      if(headerNotSet && isXb3HeaderEnabled && checkValidateAndSetXb3Headers(reqObj,method,service))
        headerNotSet = false;
      
      if(headerNotSet && isB3HeaderEnabled && checkValidateAndSetB3Headers(reqObj,method,service))
        headerNotSet = false;
      
      // Runs even when every header type is disabled, so a valid request always leaves a trace
      // context set.
      if(headerNotSet)
        generateAndSetOtlHeaders();
        
    }
    else
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"NDOtelStandardSetting","parseOtlHeaders","reqObj is null");
    }
  }
   
}

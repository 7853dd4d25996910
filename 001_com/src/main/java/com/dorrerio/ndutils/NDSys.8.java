package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import java.lang.reflect.Method;
import java.net.URI;

public class NDSys {
  
  private static boolean enableStatusCodeErrorDetection = false;
  /**
   * Starts at 3 so that logging and try/catch are both enabled until a mode is parsed.
   */
  private static int backendErrorDetectionMode = 3;
  private static boolean enableLogger = true;
  private static boolean enableTrycatch = true;
  private static int captureDocumentForMongodbMode = 0;
  /**
   * Public and mutable, so it can be read directly; it changes only through
   * parseAndSetCaptureDocumentForMongo for the values 0 and 1.
   */
  public static boolean captureDocumentForMongodb = false;
  
  public static boolean newThreadDumpFormat = false;
  
  /**
   * Reported in trace output alongside the context's own test run number.
   */
  public static long currentTestRun = 0;
  
  public static String handleENHTTPBackendCallNonEndeca(String hostName, int port, String url, long startTime, long startTimeInNano) {
    long resourceID = 0;
    // All hooks first check validateCondition(); when it fails, they return without touching
    // thread-local state.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }
    
    // A zero start time means no entry timing was captured for this call, so nothing is recorded
    // and null is returned instead of an ID.
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }
    
    try
    {
      String backendResourceURL = url;
      // In this overload the backend name is built without the HTTP method; the overload below
      // passes methodName through.
      String backendName = "HTTP_" +  NDBackendManager.generateHttpBackendName(url, hostName, port);
      
      if (null != backendResourceURL) {
        // The per-context StringBuilder is cleared before escaping so the escaped URL contains
        // only this call's URL.
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        Encoding.escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        // A null url leaves resourceID at 0.
        resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
      }
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  public static String handleENHTTPBackendCallNonEndeca(String hostName, int port, String url, long startTime, long startTimeInNano, String methodName) {
    long resourceID = 0;
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }
    
    try
    {
      String backendResourceURL = url;
      // Same flow as the overload above, except the HTTP method becomes part of the generated
      // backend name.
      String backendName = "HTTP_" +  NDBackendManager.generateHttpBackendName(url, hostName, port, methodName);
      
      if (null != backendResourceURL) {
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
      }
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  
  //This method will get called for http blocking calls Ex. Apache http client
  public static void handleApache5BlockingHttpCall(Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    // Passing a null host makes the wrapper name the backend from the request URI alone.
    handleApache5BlockingHttpCallWrapper(null, ClassicHttpRequest, startTime, startTimeInNano);
  }
  
  
  /**
   * Reads host, URI and method by reflection and sets the tier-call ID header on the request.
   */
  public static void handleApache5BlockingHttpCallWrapper(Object HttpHost, Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    long resourceID = 0;
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning from validateCondition.");
      }
      return;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning as startTime is found 0. LogCompleteFlowPath= " +
            NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    String hostName = null;
    int port = 0;
    String uriString = null;
    String method = null;
    String tierCalltrxID = null;
    try
    {
      if (HttpHost != null) {
        try {
          // Reflection is used so the agent does not need the client library on its own classpath;
          // any object exposing getHostName() works.
          Method getHostNameMethod = HttpHost.getClass().getMethod("getHostName");
          hostName = (String) getHostNameMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating hostName name ", e);
        }
        
        try {
          Method getPortMethod = HttpHost.getClass().getMethod("getPort");
          // The port comes back boxed and is unboxed here; a failure leaves port at 0 and is only
          // logged.
          port = (Integer) getPortMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating port name ", e);
        }
      }
      if (ClassicHttpRequest != null) {
    	try {
          // This is the 5.x accessor name; the 4.x wrapper below looks up getURI instead.
          Method getUriMethod = ClassicHttpRequest.getClass().getMethod("getUri");
          URI uri = (URI) getUriMethod.invoke(ClassicHttpRequest);
          // When getUri() yields null, the request path alone is used to build the URI, so
          // uriString then holds a relative path with no host.
          if (uri == null) {
            Method getPath = ClassicHttpRequest.getClass().getMethod("getPath");
            String path = (String)getPath.invoke(ClassicHttpRequest);
            uri = new URI(path);
          }
          uriString = uri.toString();
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating uri name ", e);
        }
        
        try {
          Method getMethod = ClassicHttpRequest.getClass().getMethod("getMethod");
          method = (String) getMethod.invoke(ClassicHttpRequest);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating method name ", e);
        }
      }

      try
      {
        String backendName, backendResourceURL;
        
        // A host from the HttpHost gives a backend name with the "HTTP_" prefix that includes
        // host, port and method. Without one, the name is derived from the URI string alone.
        if (hostName != null) {
          backendResourceURL = uriString;
          backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(uriString, hostName, port, method);
        }
        else {
          backendResourceURL = uriString;
          backendName = NDBackendManager.generateHTTPBackendName(uriString);
        }
        if (null != backendResourceURL) {
          // The context's StringBuilder is reused per call, so it is emptied first; otherwise the
          // previous record's text would be prepended to this URL.
          StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
          sbb.setLength(0);
          escapeHTML(sbb, backendResourceURL);
          String escapeURL = sbb.toString();
          // resourceID stays 0 when there is no URI, and that 0 is what gets saved with the
          // backend info.
          resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
        }
        // Backend info is saved before the tier-call ID is fetched; the ID is requested only after
        // this call has been recorded.
        NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating backend name for Endeca. Ex - ", e);
      }

      tierCalltrxID = NDSys.getTierCallTrxId();
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. tierCalltrxID: " + tierCalltrxID);
      }

      // The header is set only when an ID was produced. A null ID leaves the outgoing request
      // unchanged.
      if(tierCalltrxID != null) {    
        // The lookup needs the exact (String, Object) signature; a request class without it
        // throws, and the outer catch logs that.
        Method getHeader = ClassicHttpRequest.getClass().getMethod("setHeader", String.class, Object.class);
        getHeader.invoke(ClassicHttpRequest, NDHelper.headerName, tierCalltrxID);
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. Transaction ID set in header:: " + getHeader);
        }
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating handleApache5BlockingHttpCallWrapper name ", e);
    }
    
    return;
  }
  
  
  //This method will get called for http blocking calls Ex. Apache http client
  public static void handleApache45BlockingHttpCall(Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    // Same as the 5.x entry point: no host is passed, so the backend is named from the URI only.
    handleApache45BlockingHttpCallWrapper(null, ClassicHttpRequest, startTime, startTimeInNano);
  }
  
  
  /**
   * Reads host, URI and method by reflection and sets the tier-call ID header on the request.
   */
  public static void handleApache45BlockingHttpCallWrapper(Object HttpHost, Object ClassicHttpRequest, long startTime, long startTimeInNano) {
    long resourceID = 0;
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning from validateCondition.");
      }
      return;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper called. Returning as startTime is found 0. LogCompleteFlowPath= " +
            NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }

    String hostName = null;
    int port = 0;
    String uriString = null;
    String method = null;
    String tierCalltrxID = null;
    try
    {
      if (HttpHost != null) {
        try {
          Method getHostNameMethod = HttpHost.getClass().getMethod("getHostName");
          hostName = (String) getHostNameMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating hostName name ", e);
        }
        
        try {
          Method getPortMethod = HttpHost.getClass().getMethod("getPort");
          port = (Integer) getPortMethod.invoke(HttpHost);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating port name ", e);
        }
      }
      if (ClassicHttpRequest != null) {
    	try {
          // Here the 4.x accessor name getURI is used, and there is no path fallback: a null URI
          // leaves uriString null, so no resource ID is computed.
          Method getUriMethod = ClassicHttpRequest.getClass().getMethod("getURI");
          URI uri = (URI) getUriMethod.invoke(ClassicHttpRequest);
          if (uri != null) uriString = uri.toString();
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating uri name ", e);
        }
        
        try {
          Method getMethod = ClassicHttpRequest.getClass().getMethod("getMethod");
          method = (String) getMethod.invoke(ClassicHttpRequest);
        } catch (Exception e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating method name ", e);
        }
      }

      try
      {
        String backendName, backendResourceURL;
        
        if (hostName != null) {
          backendResourceURL = uriString;
          backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(uriString, hostName, port, method);
        }
        else {
          backendResourceURL = uriString;
          backendName = NDBackendManager.generateHTTPBackendName(uriString);
        }
        if (null != backendResourceURL) {
          StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
          sbb.setLength(0);
          escapeHTML(sbb, backendResourceURL);
          String escapeURL = sbb.toString();
          resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
        }
        NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating backend name for Endeca. Ex - ", e);
      }

      tierCalltrxID = NDSys.getTierCallTrxId();
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. tierCalltrxID: " + tierCalltrxID);
      }

      if(tierCalltrxID != null) {    
        Method getHeader = ClassicHttpRequest.getClass().getMethod("setHeader", String.class, Object.class);
        getHeader.invoke(ClassicHttpRequest, NDHelper.headerName, tierCalltrxID);
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleApache5BlockingHttpCallWrapper  called. Transaction ID set in header:: " + getHeader);
        }
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApache5BlockingHttpCallWrapper ", "Exception while generating handleApache5BlockingHttpCallWrapper name ", e);
    }
    
    return;
  }
  
  
  /**
   * Hook for HTTP callouts; any exception is logged and the callout is ignored.
   */
  public static void handleHttpBackendCall(long startTime, long startTimeInNano, String host, int port) {
    // Wraps the Endeca-style handler so an exception never reaches the instrumented code; the
    // returned ID is discarded.
    try {
      handleENHTTPBackendCall(host, port, startTime, startTimeInNano); 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpBackendCall", "Ignoring current HTTP Callout, due to exception occurred." , e);
    }
  }
  
  public static String handleENHTTPBackendCall(String hostName, int port, long startTime, long startTimeInNano) {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
      }
      return null;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return null;
    }
    
    try
    {
      // This variant keys the backend only on host and port and saves no resource ID.
      String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
      NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  /**
   * Exit-side counterpart of handleENHTTPBackendCall: it uses the same guards and the same backend
   * name, but stores through the at-exit save and returns no ID.
   */
  public static void handleENHTTPBackendCallAtExit(String hostName, int port, long startTime, long startTimeInNano) {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCallAtExit called. Returning as conditions are failed.");
      }
      return;
    }
    
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCallAtExit called. Returning as startTime is found 0."
            + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() 
            + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() 
            + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
      return;
    }
    
    try
    {
      String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
      NDSys.saveBackendInfoInThreadLocalAtExit(startTime, startTimeInNano, backendName, 1);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCallAtExit", "Exception while generating backend name for Endeca. Ex - ", e);
    }
  }
  
  /**
   * Any integer above 0 enables detection, so 1 and 5 both turn it on. Zero, negatives and
   * unparsable text turn it off.
   */
  public static void parseAndSetStatusCodeErrorDetectionMode(String value) {
    try {
      int param  = Integer.parseInt(value);
      if(param > 0) {
        enableStatusCodeErrorDetection = true;
      }
      else {
        enableStatusCodeErrorDetection = false;
      } 
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetStatusCodeErrorDetectionMode | Unable to set parseAndSetStatusCodeErrorDetectionMode mode. Passed value by user : " + value);
      enableStatusCodeErrorDetection = false; 
    }

  }

  /**
   * Mode maps to two flags: 0 turns both off, 1 enables logging only, 2 enables try/catch only,
   * and 3 enables both.
   */
  public static void parseAndSetBackendErrorDetectionMode(String value) {
    try {
      backendErrorDetectionMode = Integer.parseInt(value);
      switch(backendErrorDetectionMode) {
        case 0: {
          enableLogger = false;
          enableTrycatch = false;
          break;
        }
        case 1: {
          enableLogger = true;
          enableTrycatch = false;
          break;
        }
        case 2: {
          enableLogger = false;
          enableTrycatch = true;
          break;
        }
        case 3: {
          enableLogger = true;
          enableTrycatch = true;
          break;
        }
        // Other integers are stored as the mode but leave both flags at their previous values.
        default:
          // Do nothing
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetBackendErrorDetectionMode | Unable to set parseAndSetBackendErrorDetection mode. Passed value by user : " + value);
      // On a parse failure the mode is reset to 3; the two flags are not changed here.
      backendErrorDetectionMode = 3;
    }

  }


  /**
   * 0 disables and 1 enables document capture. Other integers are stored as the mode without
   * changing the flag.
   */
  public static void parseAndSetCaptureDocumentForMongo(String value) {
	  try {
		  captureDocumentForMongodbMode = Integer.parseInt(value); 
		  switch(captureDocumentForMongodbMode) {
		  case 0: {
			  captureDocumentForMongodb = false;
			  break;
		  }
		  case 1: {
			  captureDocumentForMongodb = true;
			  break;
		  }
		  default:
			  // Do nothing
		  }
	  } catch (Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetCaptureDocumentForMongo | Unable to set parseAndSetCaptureDocumentForMongo mode. Passed value by user : " + value);
		  // A parse failure resets the mode to 0 but leaves captureDocumentForMongodb as it was.
		  captureDocumentForMongodbMode = 0;
	  }

  }
  
  
  public static void parseAndSetThreadDumpFormatValue(String value) {
    try {
        // Only exactly 1 selects the new format; every other integer selects the old one.
        // Unparsable text leaves the current setting unchanged.
        newThreadDumpFormat = (Integer.parseInt(value) == 1) ? true : false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetThreadDumpFormatValue | Unable to set parseAndSetThreadDumpFormatValue mode. Passed value by user : " + value);
    }

  }


  public static boolean isEnableStatusCodeErrorDetection() {
    return enableStatusCodeErrorDetection;
  }

  public static boolean isEnableLoggerMode() {
    return enableLogger;
  }

  public static boolean isEnableTrycatchMode() {
    return enableTrycatch;
  }
}

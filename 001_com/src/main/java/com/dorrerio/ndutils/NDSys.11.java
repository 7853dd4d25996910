package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.rmi.Remote;

public class NDSys
{	  
  public static int logNonNSFlowpath = 0; //flag to decide whether to log non-netstorm flowpath or not 
  private static int fpMaxAllowedAgeInMS = 300000;//max flowpath age, used to check if last flowpath exeeded the max age
  private static long resourceID = 0L;
  
  public enum BCIPctOption { FORCEFUL, PERCENT100, INCLUDE, EXCULED, LEVELONE, NVREQ, CHILDFP, NONE;}

  public static long currentTestRun = 0;

  private static long totalNewFlowpathCount = 0;
  public static int bciTraceLevel;  // 0 means no Trace at all. Set between 5 to 10 for Debugging.
  private static int entryMethodMaxDepth = 0; //Entry method max depth
  
 
  /*
   * Records an HTTP callout identified by host, port, URI and query
   */
  private static void handleURLInCaseOfHTTPCallout(String host, int port, int statusCode,String URI, String query, int duration, String prefix)
  {
    try
    {
      showStackTrace(URI);

      String backendName = prefix + NDBackendManager.generateApacheHttpBackendName(host, port, URI, query);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);

      boolean isSuccess = false;
      // Only status 200 counts as success; any other code, including other 2xx codes, is recorded
      // as a failure.
      if(statusCode == 200) isSuccess = true;
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, isSuccess);
      // Backend type 1 is the one used for HTTP callouts, as in the host-and-port handler.
      appendBackendCallOutInfoIn2Record(backendName,duration, 1, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  // Start of an RMI Registry callout: advance the sequence number and save the start time
  public static void handleRMIRegStartTime(long startTime, long startTimeInNano)
  {
    // Every callout takes the next sequence number, and the tier callout records that same number
    // so the callout can be matched to it.
    NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

    saveBackendInfoInThreadLocal(startTime, startTimeInNano);
  }

  /*
   * Handling of Callout for special case of RMI Registry
   */
  public static void handleRMIRegBackendName(String host, int port)
  {
    // The registry backend is named from host and port, e.g. host "h" and port 1099 give
    // "RMI_REG_h_1099".
    String strRMIBack = "RMI_REG_" + host + "_" + port;
    saveBackendInfoInThreadLocal(strRMIBack, 4);
  }

  /*
   * Handling of Callout for Validating and enriching the Naming for RMI
   */
  public static void handleRMIBackendName(Remote remote, Method method, long startTime, long startTimeInNano)
  {
    try
    {
      String host = null;
      String port = null;
      String remoteObject = remote.toString();
      int chr = remoteObject.indexOf("endpoint");
      // The endpoint text starts 10 characters after "endpoint", skipping the word and the two
      // characters that follow it, and runs up to the next "]"; if "endpoint" is absent, indexOf
      // gives -1 and the substring starts at offset 9, so a wrong host or an exception follows.
      String url = remoteObject.substring(chr + 10, remoteObject.indexOf("]", chr));
      if (url.indexOf(":") == -1) host = url;
      else
      {
        host = url.substring(0,url.indexOf(":"));
        port = url.substring(url.indexOf(":") + 1);
      }
      String methodObject = method.toString();
      // Keeps the method signature up to its closing parenthesis and takes the last
      // space-separated token, so the return type and modifiers are dropped and only the qualified
      // name with parameter types remains.
      String first = methodObject.substring(0, methodObject.indexOf(")") + 1);

      String serviceNname = first.substring(first.lastIndexOf(" ") + 1);
      String strRMIBack = "RMI_" + NDBackendManager.generateRMIBackendName(host, port, serviceNname);

      // This local shadows the static resourceID field; it stays 0 when there is no URL.
      long resourceID = 0; //init it to 0.

      if (null != url)
      {
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
        Encoding.escapeHTML(sbb, url);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 4, strRMIBack);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "generateBackendName for RMI", "Rmi handleRMIBackendName exiting , due to exception coming.", e);
    }
  }

  /*
   * Method used to process and record an HTTP callout for the given URL
   */
  private static void handleURLInCaseOfHTTPCallout(int duration, URL urlObj, String Prefix)
  {
    try
    {
      if(null != urlObj.getQuery())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HTTP Callout occurs Here. Where URL = " + urlObj.toString() + " Host : "
                                 + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + urlObj.getQuery());
      }
      else if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HTTP Callout occurs Here. Where URL = " + urlObj.toString() + " Host : "
                               + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : NotAvailable");

      showStackTrace(urlObj.toString());

      String backendName = Prefix + NDBackendManager.generateHttpBackendName(urlObj);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);

      // This URL form has no status code, so every callout is counted as a success.
      NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
      appendBackendCallOutInfoIn2Record(backendName,duration, 1, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
 
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  private static void handleCloudantDbCallout(int duration, URI urlObj, String Prefix)
  {
    try
    {
      if(null != urlObj.getQuery())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Cloudant Database occurs Here. Where URL = " + urlObj.toString() + " Host : "
                                 + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + urlObj.getQuery());
      }
      else if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Cloudant Database occurs Here. Where URL = " + urlObj.toString() + " Host : "
                               + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : NotAvailable");

      showStackTrace(urlObj.toString());

      String backendName = Prefix + NDBackendManager.generateHttpBackendName(urlObj);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Cloudant Database  is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
      // Cloudant callouts are recorded under backend type 6, unlike HTTP's 1.
      appendBackendCallOutInfoIn2Record(backendName,duration, 6, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  private static void handleHostAndPortInCaseOfENHTTPCallout(String hostName, int port, int duration, String Prefix)
  {
    try
    {
			showStackTrace(hostName);

    	// get clean host name hostName=" https://host.example:8090/sv"
      int hostStartIdx = hostName.indexOf("/");
    	String backendName;

      if (-1 != hostStartIdx)
      {
    	  hostStartIdx +=2;
        int hostEndIdx = hostName.indexOf("/", hostStartIdx);
        // With no path after the host, the name runs to the end of the string.
        if (hostEndIdx == -1) hostEndIdx = hostName.length();
        backendName = hostName.substring(hostStartIdx, hostEndIdx);
        backendName = backendName.replace(":", "_");
      }
      else
      {
        backendName = NDBackendManager.generateHttpBackendName(hostName, port);
      }

      backendName = Prefix + backendName;
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName,duration, true);
      // here tier CallOut is similar to URL (HTTP_URL)
      // 1 is the backend type for HTTP callouts
      appendBackendCallOutInfoIn2Record(backendName,duration, 1, -1,NDTransactionManager.getContext().getTierStartTime(),NDTransactionManager.getContext().getTierBackendURL());
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /*
   * Take scheme, host and port and returns URL string by appending //host:port
   */
  private static String convertToURLFromHostAndPort(String scheme, String host, int port)
  {
    // The 7 extra characters cover "://" (3), ':' (1) and a port of up to 3 digits; longer ports
    // just make the builder grow.
    StringBuilder buffer = new StringBuilder(scheme.length() + host.length() + 7);
    try
    {
      buffer.append(scheme);
      buffer.append("://");
      buffer.append(host);

      // A port of -1 means none was given, so no ":port" is added.
      if (port != -1)
      {
        buffer.append(':');
        buffer.append(Integer.toString(port));
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys","convertToURLFromHostAndPort", "Ignoring current HTTP Callout, due to exception coming.", e);
    }

    return buffer.toString();
  }

	public static void showStackTrace(String name)
  {
    try
    {
      // Stack traces are logged only above trace level 7, since every callout would otherwise log
      // the whole stack.
      if (NDBackendMonitor.getBackendMonTraceLevel() <= 7) return;

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Showing Stacktrace for name : " + name + " flowpathID : " + getTrxId());
      logStackTrace(name);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints", "Exception occured while showing stacktrace of HTTP Call out with destination URL : ", e);
    }
  }
	
  public static void logStackTrace(String name)
  {
    try
    {
      int i = 0;
      // Frames are numbered from 0 in stack order; the first ones belong to getStackTrace and this
      // logging code.
      for (StackTraceElement s : Thread.currentThread().getStackTrace())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "[" + i + "] : " + s.toString());
        i++;
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints", "Exception occured while showing stacktrace of HTTP Call out with destination URL : ", e);
    }
  }

  // Entry point for JMX: starts a new flowpath at depth 0, replaces a flowpath older than the max age,
  // otherwise continues the current flowpath one level deeper
  public static void initOnEntryPointMethodJMX(Object sessionObj, Object messageObj) throws Exception
  {
    if(bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnEntryPointMethodJMX called. thrdLocalFpActive= " + NDTransactionManager.getContext().getServiceMethodDepth() +
          ", threadLocalLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", threadTargetDepth= " + NDTransactionManager.getContext().getTargetDepth() +
          ", logNonNSFlowpath= " + logNonNSFlowpath + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId());

    // Does nothing unless instrumentation is active, so depth and flowpath state stay untouched.
    if (!Server.InstrumentationBusy)
      return;

    if (0 == NDTransactionManager.getContext().getServiceMethodDepth())
    {
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New flow path starts with service method depth 0.");

      // Thread locals are kept when the Undertow service entry is enabled; otherwise state left by
      // an earlier request is cleared before the new flowpath begins.
      if (!NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
      {
        resetAllThreadLocals();
        resetSpecialLocals();
      }
      checkFPGenMode(null, null);
      generateNewFlowpath(null, null, null, null, null);
    }
    else
    {
      // Age is measured on the agent clock, shifted by Server.cavEpochDiffTime so it matches the
      // stored flowpath timestamp; a zero timestamp means none was recorded and is never treated
      // as stale.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      // A nonzero depth normally means a nested entry call on the same flowpath; only when the
      // flowpath is older than fpMaxAllowedAgeInMS (300000 ms, five minutes) is it assumed to have
      // been left open and is replaced.
      if (NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0 && fpCurrentAge > fpMaxAllowedAgeInMS)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0. Depth = " + NDTransactionManager.getContext().getServiceMethodDepth() +
            ",  Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +
            "ms). So terminating old flowpath with FlowPathInstance = " + NDTransactionManager.getContext().getTrxId());
        // The old flowpath must be terminated before new locals are set up, or its data would be
        // mixed with the new flowpath.
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(null, null);
        generateNewFlowpath(null, null, null, null, null);
      }
      else
      {
        if(bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath , Current depth = NDTransactionManager.getContext().getServiceMethodDepth()= " + NDTransactionManager.getContext().getServiceMethodDepth() +
              ", Total new flowpaths= " + totalNewFlowpathCount + ", NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() +
              ", NDTransactionManager.getContext().tlLogCompleteFlowPath=" + NDTransactionManager.getContext().isLogCompleteFlowPath());

        // Continues the existing flowpath: each nested entry adds one to the depth.
        NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth() + 1);

        if(bciTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed. where flowpathInstanceID= " + NDTransactionManager.getContext().getServiceMethodDepth() +
              ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + NDTransactionManager.getContext().getServiceMethodDepth());
      }
    }
  }

  // This Method is used to Update Flow Path ID for JMS consumer
  public static void updateFlowpathIdForJMSConsumer(String nsFlowpathInstanceID)
  {
    try
    {
      if(bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateFlowpathIdForJMSConsumer called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", So it has tier callout information.");

      if (null != nsFlowpathInstanceID && nsFlowpathInstanceID.indexOf("_") != -1)
      {
        // An ID with three or more parts gives the first tier flowpath in part 0 and the sequence
        // prefix in part 2; with only two parts the prefix is part 1. For example "11_22_33" gives
        // prefix "33" and first flowpath "11".
        String trxComp[] = nsFlowpathInstanceID.split("_");
        if(trxComp.length > 2)
          {
            NDTransactionManager.getContext().setSeqPfx(trxComp[2]);
            String firstFP = trxComp[0];
            NDTransactionManager.getContext().setFirstTierFPIDSys(firstFP);
            // Check need to Make this CompleteFlowpath or not
            if (checkFpIsForcedForComplete(firstFP)) 
              makeCompleteFlowpath(BCIPctOption.FORCEFUL);
            
          }
          else
            NDTransactionManager.getContext().setSeqPfx(trxComp[1]);

          // The sequence restarts under the new prefix so callouts on this consumer are numbered
          // from the start.
          NDTransactionManager.getContext().resetSeqNum();
        String fpSequence;
        if(trxComp.length > 2)
          fpSequence = NDTransactionManager.getContext().getTrxId() + ":" + trxComp[0] + ":" + trxComp[1] + ":";
        else
          fpSequence = NDTransactionManager.getContext().getTrxId() + ":" + trxComp[0] + ":" + ":";

        NDTransactionManager.getContext().setFPInstanceForFPHdr(fpSequence);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "updateFlowpathIdForJMSConsumer", "Exception occured in updating bt name in JMS.", e);
    }
  }

  //This Method is used to Update BusinessTransaction for JMS Consumer
  public static void updateBusinessTransactionForJMSConsumer(String btName)
  {
    try
    {
      // The BT is left unchanged when the flowpath is not being traced (target depth 0) or belongs
      // to a different test run than the current one.
      if (NDTransactionManager.getContext().getTargetDepth() == 0 || currentTestRun !=  NDTransactionManager.getContext().getTestRunNumber())
      {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            "Returning false. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + 
            ", currentTestRun= " + currentTestRun + ", LocalTestRun= " +  NDTransactionManager.getContext().getTestRunNumber() + 
            ", flowpathInstanceID=" +  NDTransactionManager.getContext().getTrxId());
      return;
    }
    // The BT object is replaced only when one is already set; a thread with no BT gets none here.
    if(NDTransactionManager.getContext().getBTObj() != null)
      NDTransactionManager.getContext().setBTObj(NDBTManager.getIDObjectOfBT(btName));
    
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "updateBusinessTransactionForJMSConsumer", "Exception occured in updating bt name in JMS.", e);
    }
  }
}

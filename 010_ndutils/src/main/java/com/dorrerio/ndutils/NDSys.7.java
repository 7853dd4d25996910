/*
 * Records the timing of backend callouts made on the current thread (memcached, HTTP, Cloudant,
 * RMI) and starts or continues a per-thread flow path when an entry-point method runs. Per-thread
 * state lives in ThreadLocals: service-method depth, target depth, test-run number, backend call
 * depth, sequence number, and the tier start time and backend URL id. Each callout handler builds
 * a backend name, passes the duration and a success flag to
 * NDBackendMonitor.updateBackendMonitoringData, then calls appendBackendCallOutInfoIn2Record with
 * a numeric backend type (1 HTTP, 4 RMI, 5 memcached, 6 Cloudant). The RMI handlers instead store
 * the start time and backend name in thread-local state through saveBackendInfoInThreadLocal.
 * Static configuration defaults are set once by the static initializer when the class loads.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.rmi.Remote;
import java.util.UUID;

/**
 * Every member is static: plain static fields are shared by all threads, while the ThreadLocal
 * fields give each thread its own flow-path and callout state.
 */
public class NDSys
{
  /**
   * A new random UUID is drawn each time this class is initialised, so it differs per class load.
   */
  private static UUID jvmUUid;
  private static String newline;
  public static int logNonNSFlowpath = 0;
  /**
   * Five minutes in milliseconds; in initOnEntryPointMethodJMX a still-open flow path older than
   * this is terminated and replaced by a new one.
   */
  private static int fpMaxAllowedAgeInMS = 300000;
  private static long resourceID = 0L;

  /**
   * Depth of nested service methods on this thread; initOnEntryPointMethodJMX treats 0 as the
   * start of a new flow path and adds 1 for each nested entry. The starting value is read from
   * NDSys.fpCounter on the thread's first get, so a thread only starts at depth 0 when that
   * counter is 0 at that moment.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>(){
    @Override
    protected Integer initialValue() {
      return NDSys.fpCounter;
    }
  };

  /**
   * Compared against currentTestRun in validateCondition; both start at 0, so they match until one
   * of them changes.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>(){
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };

  /**
   * Per-thread counter raised by one in handleRMIRegStartTime for each RMI registry callout.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>(){
    @Override
    protected Long initialValue() {
      return new Long(0L);
    }
  };

  /**
   * Both tier values are passed unchanged as the last two arguments of every
   * appendBackendCallOutInfoIn2Record call in this class.
   */
  public static ThreadLocal<Long> tlTierStartTime = new ThreadLocal<Long>(){
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };

  public static ThreadLocal<Long> tlTierBackendURL = new ThreadLocal<Long>(){
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };

  public static long currentTestRun = 0L;

  /**
   * Called after a memcached operation with the method name and the millisecond start time.
   * Nothing is recorded unless backend monitoring is enabled, validateCondition passes and
   * startTime is non-zero.
   */
  public static void handleHTTPMemcachedBackendCallMonitor(String methodName, long startTime )
  {
    if(!NDBackendManager.isBackendMonitorEnabled())
      return;

    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "handleHTTPMemcachedBackendCallMonitor called. Returning as conditions are failed.");

      return;
    }

    // startTime 0 means the exit record is called twice, so duration can not be calculated
    if(startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "handleHTTPMemcachedBackendCallMonitor called. Returning as startTime is found 0. "
            + "It means exit record is called twice. LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= "
            + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
      return;
    }

    // The long difference is cast to int, so a gap above Integer.MAX_VALUE ms (about 24.8 days)
    // would wrap to a wrong value.
    int duration = (int)(System.currentTimeMillis() - startTime);

    showStackTrace(methodName);
    // Sub-type from a case-insensitive name match: get0 or fetch0 give 2, getMulti0 gives 3, add0
    // gives 0, delete0 gives 4, replace gives 5; any other name keeps -1.
    int sub_type_id = -1;
    if(methodName.equalsIgnoreCase("get0") || methodName.equalsIgnoreCase("fetch0")) {
      sub_type_id = 2;
    }
    else if(methodName.equalsIgnoreCase("getMulti0"))
      sub_type_id = 3;
    else if(methodName.equalsIgnoreCase("add0")) {
      sub_type_id = 0;
    }
    else if(methodName.equalsIgnoreCase("delete0")) {
      sub_type_id = 4;
    }
    else if(methodName.equalsIgnoreCase("replace")) {
      sub_type_id = 5;
    }

    // A fixed name, so every memcached call is aggregated under one backend entry whatever its
    // host.
    String backendName = "MemCache";

    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Generated vector for Memecached Callout is " + backendName);

    // Memcached calls are always recorded as successful; only the HTTP variant taking a status
    // code can report failure.
    NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

    // 5: memcached backend type
    appendBackendCallOutInfoIn2Record(backendName,(double) duration /*timeTaken*/, 5, (long)sub_type_id,
        tlTierStartTime.get(), tlTierBackendURL.get());
  }

  /**
   * Returns true only when all three hold: the target depth is non-zero, this thread's test-run
   * number equals currentTestRun, and the backend call depth is 0. Example: a new thread with
   * currentTestRun 0 has target depth 9999, run number 0 and backend depth 0, so it returns true.
   */
  static boolean validateCondition()
  {
    if(tlTargetDepth.get() != 0 && currentTestRun == tlTestRunNumber.get()) 
    { 
      // A non-zero backend depth means this callout happens inside another backend call, so it is
      // skipped to avoid counting one call twice.
      if(tlBackendCallDepth.get() != 0) // only record backend calls which come directly. No recursive or nested.
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Returning false as current thread's backend depth is not 0. tlBackendCallDepth.get(): " + tlBackendCallDepth.get());

        return false;
      }
      else
        return true;
    }
    else
    {
      // This trace is written only while Server.InstrumentationBusy is true, so rejections while
      // instrumentation is idle are not logged.
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Returning false. LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= "
            + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());

      return false;
    }
  }

  /**
   * Handles an HTTP callout given as separate host, port, URI and query, with the response status
   * deciding success. Any exception is logged and only this callout is lost.
   */
  private static void handleURLInCaseOfHTTPCallout(String host, int port, int statusCode, String URI, String query, int duration, String prefix)
  {
    try
    {
      showStackTrace(URI);

      String backendName = prefix + NDBackendManager.generateApacheHttpBackendName(host, port, URI, query);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Generated vector for HTTP Callout is " + backendName);

      boolean isSuccess = false;
      // Only an exact 200 counts as success; 201, 204 or 304 are recorded as failures.
      if(statusCode == 200)
        isSuccess = true;
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, isSuccess);

      // 1: HTTP backend type
      appendBackendCallOutInfoIn2Record(backendName,(double)duration /*timeTaken*/, 1, -1/*subtype*/,
                                        tlTierStartTime.get(), tlTierBackendURL.get());
    }catch(Exception e)
    {
       NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout","Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /**
   * Marks the start of an RMI registry callout: seqNum goes from, say, 3 to 4, and 4 is copied
   * into tlSeqNumberForTierCallOut before the start times are saved.
   */
  public static void handleRMIRegStartTime(long startTime, long startTimeInNano) {
    seqNum.set(seqNum.get()+1);  //seqNum per thread. incremented here for every tier callout here 
    tlSeqNumberForTierCallOut.set(seqNum.get());
     saveBackendInfoInThreadLocal(startTime,  Long.valueOf(startTimeInNano));
 }
  
  public static void handleRMIRegBackendName(String host, int port) {
    // For host "h1" and port 1099 this gives "RMI_REG_h1_1099"; the name is saved with backend
    // type 4.
    String strRMIBack = "RMI_REG_"+ host + "_" + port;
    // 4: RMI backend type
    saveBackendInfoInThreadLocal( strRMIBack, 4);
}
  
  /**
   * Derives an RMI backend name and resource id by parsing the text forms of the remote stub and
   * the invoked method, then saves them with the start times. A stub string lacking the expected
   * markers makes substring throw, which the catch below logs.
   */
  public static void handleRMIBackendName(Remote remote, Method method, long startTime, long startTimeInNano) {
    try
    {      
      String host = null;
      String port = null;
      
      String remoteObject = remote.toString();
      int chr = remoteObject.indexOf("endpoint");
      
      String url = remoteObject.substring(chr+10, remoteObject.indexOf("]", chr));
          
      // With no colon the whole text is the host and port stays null.
      if (url.indexOf(":") == -1) { // case of only service name in stub object
        host = url;
      }
      else // both host and port present
      {
        host = url.substring(0, url.indexOf(":"));
        port = url.substring(url.indexOf(":")+1);
      }
      
      String methodObject = method.toString();
      
      // Method.toString ends the signature at ')' and separates parameters without spaces, so
      // "public abstract java.lang.String a.B.say(int) throws java.rmi.RemoteException" gives
      // "a.B.say(int)" after the last space.
      String first = methodObject.substring(0, methodObject.indexOf(")") + 1);
      String serviceNname = first.substring(first.lastIndexOf(" ") + 1);
    
      String strRMIBack = "RMI_" + NDBackendManager.generateRMIBackendName(host, port, serviceNname);
      
      // This local shadows the static resourceID field, so the field is left unchanged by this
      // method.
      long resourceID = 0;
      if(null != url)
      {
        // Reuses the thread's StringBuilder from NDSQLProcessor.sqlRecord; setLength(0) clears
        // earlier content first so it cannot end up in the escaped URL.
        StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
        sbb.setLength(0);
        escapeHTML(sbb, url);
        String escapeURL = sbb.toString();
        // The HTML-escaped URL is turned into a numeric resource id, which is saved alongside the
        // backend name.
        resourceID = checkAndProcessResourceURl(escapeURL);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 4, strRMIBack);
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "generateBackendName for RMI","Rmi handleRMIBackendName exiting , due to exception coming.", e);

    }  
  }
  /**
   * Handles an HTTP callout described by a java.net.URL; the two trace branches differ only in
   * printing the query or "NotAvailable". These calls are always recorded as successful.
   */
  private static void handleURLInCaseOfHTTPCallout(int duration, URL urlObj, String Prefix)
  {
    try
    {
      if(null != urlObj.getQuery())
      {  
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "HTTP Callout occurs Here. Where URL = " + urlObj.toString() + " Host : " + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + urlObj.getQuery());
      }
      else
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "HTTP Callout occurs Here. Where URL = " + urlObj.toString() + " Host : " + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + "NotAvailable");
      }
      showStackTrace(urlObj.toString());

      String backendName = Prefix + NDBackendManager.generateHttpBackendName(urlObj);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Generated vector for HTTP Callout is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

      appendBackendCallOutInfoIn2Record(backendName,(double)duration /*timeTaken*/, 1, -1/*subtype*/,
          tlTierStartTime.get(), tlTierBackendURL.get());
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout","Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

   
  /**
   * Same flow as the URL-based HTTP handler but takes a java.net.URI and records backend type 6;
   * its error log still uses the HTTP method name and message.
   */
  private static void handleCloudantDbCallout(int duration, URI urlObj, String Prefix)
  {
    try
    {
      if(null != urlObj.getQuery())
      {  
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Cloudant Database occurs Here. Where URL = " + urlObj.toString() + " Host : " + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + urlObj.getQuery());
      }
      else
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Cloudant Database occurs Here. Where URL = " + urlObj.toString() + " Host : " + urlObj.getHost() + " Port : " + urlObj.getPort() + " Query : " + "NotAvailable");
      }
      showStackTrace(urlObj.toString());

      String backendName = Prefix + NDBackendManager.generateHttpBackendName(urlObj);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Generated vector for Cloudant Database  is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);

      // 6: Cloudant backend type
      appendBackendCallOutInfoIn2Record(backendName,(double)duration /*timeTaken*/, 6, -1/*subtype*/,
          tlTierStartTime.get(), tlTierBackendURL.get());
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout","Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  
  /**
   * Builds the backend name from host and port. hostName may come in any of these forms:
   * - host port
   * - http://host port
   * - http://host/context
   * - http://host:port/context
   */
  private static void handleHostAndPortInCaseOfENHTTPCallout(String hostName, int port, int duration, String Prefix)
  {
    try
    {
      showStackTrace(hostName);

      // Only the first '/' is searched; the code assumes it begins the "//" after the scheme.
      int hostStartIdx = hostName.indexOf("/");
      String backendName;

      if(-1 != hostStartIdx)
      {
        hostStartIdx = hostStartIdx + 2; // required as hostName contain scheme first e.g., http://
        int hostEndIdx = hostName.indexOf("/", hostStartIdx); //for getting context
        if(-1 == hostEndIdx) // no context present
          hostEndIdx = hostName.length();

        backendName = hostName.substring(hostStartIdx, hostEndIdx);
        backendName = backendName.replace(":", "_");
      }
      else
        backendName = NDBackendManager.generateHttpBackendName(hostName, port);

      backendName = Prefix + backendName;

      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Generated vector for HTTP Callout is " + backendName);

      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
      
      appendBackendCallOutInfoIn2Record(backendName,(double)duration /*timeTaken*/, 1, -1/*subtype*/,
          tlTierStartTime.get(), tlTierBackendURL.get());
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout","Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  private static String convertToURLFromHostAndPort(String scheme, String host, int port)
  {
    StringBuilder buffer = new StringBuilder(scheme.length() + host.length()+ 7); // 7: room for "://", ':' and the port
    try
    {
      buffer.append(scheme);
      buffer.append("://");
      buffer.append(host);

      if (port!= -1)
      {
        buffer.append(':');
        buffer.append(Integer.toString(port));
      }
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "convertToURLFromHostAndPort","Ignoring current HTTP Callout, due to exception coming.", e);
    }
    return buffer.toString();
  }
  
  /**
   * Stack traces are dumped only at backend trace level 8 or higher, so normal tracing levels are
   * not flooded.
   */
  public static void showStackTrace(String name)
  {
    try
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() <= 7)
        return;

      NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Showing Stacktrace for name : " + name + " flowpathID : " + getTrxId());
      logStackTrace(name);
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints","Exception occured while showing stacktrace of HTTP Call out with destination URL : ",e);
    }
  }

  /**
   * Logs each frame of the current thread's stack with its index, starting at 0. Exceptions are
   * logged and stop the dump.
   */
  public static void logStackTrace(String name)
  {
    try
    {
      int i = 0;
      for (StackTraceElement s : Thread.currentThread().getStackTrace())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "[" + i + "] : " + s.toString());
        i++;
      }
    }catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints","Exception occured while showing stacktrace of HTTP Call out with destination URL : ",e);
    }
  }


  // FlowPath Generation and Logging
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>(){
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  // for http condition based bci-targetting, if have to log flowpath.
  static ThreadLocal<Boolean> tlLogHttpConditionFlowpath = new ThreadLocal<Boolean>(){
    @Override
    protected Boolean initialValue() {
      return false; // Default value of the variable, need to log flowpath- false
    }
  };

  /**
   * Defaults to 9999 so that validateCondition's non-zero check passes until a thread sets its
   * target depth to 0.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>(){
    @Override
    protected Integer initialValue() {
      return 9999;
    }
  };

  /**
   * Only read here, in the trace written while an existing flow path is being processed.
   */
  private static long totalNewFlowpathCount;
  public static String tierServerAppString;
  private static boolean runTimeUpgradationProgress;
  private static boolean autoSensorUpgradationAtRunTime;
  public static boolean DumpSQLAtRunTimeFlag;
  private static String ndHomePath;
  private static String jbossDeployDir;
  private static float bciInstrSessionPctVal;
  private static int nextFpActiveRef;
  private static int nextDBSqlRef;
  public static int bciTraceLevel;
  private static int bciTraceMaxSize;
  private static int bciTraceMaxCount;
  public static boolean connectionClosed;
  private static int entryMethodMaxDepth;
  private static boolean logLevelOneFpMethod;
  public static long targetIdleCountOnControlConnection;
  private static int bciStartupDelay;
  private static int bciDataBufferMaxSize;
  private static int dataBufferINC;
  private static int dataBuffMaxCount;
  private static int dataFlushInterval;
  private static int fpTraceLevel;
  private static long slowVrySlowFPCounts;
  private static long doNotDiscardFPCounts;
  private static long discardedFPCounts;
  private static long completeFPCounts;
  private static long httpConditionFPCounts;
  private static long forcedFPCounts;
  public static long bciLogSleepInterval;
  public static long targetInstrrofileContentTimeOut;
  private static ClassLoader classLoader;
  private static String ndBuild;
  private static String latestBuild;
  private static int enableBCIErrorlog;
  private static int enableBCIErrorStackDepth;
  private static long bciStartUpTime;
  /**
   * Kept at 0 for direct callouts; validateCondition rejects any callout made while it is
   * non-zero.
   */
  public static ThreadLocal<Integer> tlBackendCallDepth;
  /**
   * Receives the thread's seqNum each time an RMI registry callout starts.
   */
  public static ThreadLocal<Long> tlSeqNumberForTierCallOut;
  public static ThreadLocal<Short> tlUnCaughtExceptionCount;
  private static int cloudantBackendMode;
  private static int heartbeatLogMode;
  public static ThreadMXBean threadMXBeanObj;
  public static int enableFPCpuTime;
  public static int enableCpuTime;
  public static boolean captureChildFPCPUTime;
  public static int enableMethodBreakDownTime;
  public static int enableFPMethodBreakDownTime;
  public static boolean captureChildFPMethodBreakDownTime;
  static ThreadLocal<Long> tlFPStartCpuTime;
  static ThreadLocal<Long> tlFPStartWaitTime;
  static ThreadLocal<Long> tlFPStartSyncTime;

  /**
   * Runs once at class initialisation, after the field initialisers written above it, and sets the
   * defaults for the fields declared without one.
   */
  static
  {
    jvmUUid = UUID.randomUUID();
    newline = System.getProperty("line.separator");
    tierServerAppString = "NA,NA,NA";
    DumpSQLAtRunTimeFlag = true;
    bciInstrSessionPctVal = 100.0F;
    bciTraceLevel = 1;
    bciTraceMaxSize = 10485760;
    bciTraceMaxCount = 5;
    entryMethodMaxDepth = 9999;
    logLevelOneFpMethod = false;
    targetIdleCountOnControlConnection = 10L;
    bciStartupDelay = 120000;
    bciDataBufferMaxSize = 10240;
    dataBufferINC = 0;
    dataBuffMaxCount = 1000;
    dataFlushInterval = 2000;
    fpTraceLevel = 0;
    slowVrySlowFPCounts = 0L;
    doNotDiscardFPCounts = 0L;
    discardedFPCounts = 0L;
    completeFPCounts = 0L;
    httpConditionFPCounts = 0L;
    forcedFPCounts = 0L;
    bciLogSleepInterval = 300L;
    targetInstrrofileContentTimeOut = 1L;
    ndBuild = "NA";
    enableBCIErrorlog = 1;
    enableBCIErrorStackDepth = 9999;
    bciStartUpTime = 0L;
    tlBackendCallDepth = new ThreadLocal<Integer>(){
      @Override
      protected Integer initialValue() {
        return 0;
      }
    };
    tlSeqNumberForTierCallOut = new ThreadLocal<Long>(){
      @Override
      protected Long initialValue() {
        return new Long(0L);
      }
    };
    tlUnCaughtExceptionCount = new ThreadLocal<Short>(){
      @Override
      protected Short initialValue() {
        return (short) 0;
      }
    };
    cloudantBackendMode = 2;
    heartbeatLogMode = 0;
    // Fetched once and shared by all threads.
    threadMXBeanObj = ManagementFactory.getThreadMXBean();
    enableFPCpuTime = 0;
    enableCpuTime = 0;
    captureChildFPCPUTime = false;
    enableMethodBreakDownTime = 0;
    enableFPMethodBreakDownTime = 0;
    captureChildFPMethodBreakDownTime = false;
    tlFPStartCpuTime = new ThreadLocal<Long>(){
      @Override
      protected Long initialValue() {
        return 0L;
      }
    };
    tlFPStartWaitTime = new ThreadLocal<Long>(){
      @Override
      protected Long initialValue() {
        return 0L;
      }
    };
    tlFPStartSyncTime = new ThreadLocal<Long>(){
      @Override
      protected Long initialValue() {
        return 0L;
      }
    };
  }

  /**
   * Called when an entry-point method starts; both arguments go unused in this method. It returns
   * at once unless instrumentation is busy, and otherwise either begins a new flow path or extends
   * the current one.
   */
  public static void initOnEntryPointMethodJMX(Object sessionObj, Object messageObj)
  {
    if(bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "initOnEntryPointMethodJMX called. thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= " + tlLogCompleteFlowPath.get() +
                                              ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath +
                                              " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId());

    if (!Server.InstrumentationBusy)
    {
      return;
    }

    //If this is new flowpath
    if(0 == tlServiceMethodDepth.get())
    {
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "New flow path starts with service method depth 0.");

      // Thread-local state is reset before checkFPGenMode and generateNewFlowpath run, so no
      // values from an earlier request on a pooled thread carry into the new flow path.
      resetAllThreadLocals();
      resetSpecialLocals();
      checkFPGenMode(null, null);

      generateNewFlowpath(null , null, null , null, null);
    }
    else // this is old flowpath
    {
      // Age is the current time minus Server.cavEpochDiffTime minus the stored flow-path
      // timestamp. Example: a difference of 400000 ms exceeds the 300000 ms limit and ends the old
      // flow path.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();

      //if old flowpath hanged for too long then terminate it and start a new one
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS))
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Warning: New flow path started with service method depth not 0. Depth = " + tlServiceMethodDepth.get()
               + ",  Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age ("
               + fpMaxAllowedAgeInMS + "ms). So terminating old flowpath with FlowPathInstance = " + trxId.get());
        // The stale path is terminated first, then only the special locals are reset before a new
        // flow path is chosen and generated; resetAllThreadLocals is not called on this path.
        terminateFlowPath();
        resetSpecialLocals();

        checkFPGenMode(null, null);
        generateNewFlowpath(null , null, null , null, null);
      }
      else
      {
        if( bciTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Processing Old flowpath , Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get()
                  + ", Total new flowpaths= " + totalNewFlowpathCount + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get());

        // Nested entry on a live flow path: depth goes, for example, from 1 to 2 and no new flow
        // path is created.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);

        if( bciTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "",  "", "Processing on Old flowpath completed. where flowpathInstanceID= " + trxId.get()
                  + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth =" + tlServiceMethodDepth.get());
      }
    }
  }
}

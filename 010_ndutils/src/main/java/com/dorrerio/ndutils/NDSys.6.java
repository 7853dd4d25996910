/*
 * Records outbound backend calls (HTTP, CXF, RabbitMQ, Coherence, Cloudant and custom callouts)
 * for per-thread flow path data, and tags application log lines with trace data. Entry handlers
 * bump the per-thread seqNum, copy it into tlSeqNumberForTierCallOut, and pass start times,
 * backend names and type codes to saveBackendInfoInThreadLocal. Exit handlers read
 * tlTierStartTime, tlTierStartTimeInNano, tlTierBackendName, tlTierBackendType and
 * tlTierBackendURL, then update NDBackendMonitor and append a 'T' record to the per-thread
 * sequence blob. Because this state is held in ThreadLocals, a callout's entry and exit must run
 * on the same thread. Handlers check validateCondition and a non-zero start time first, and most
 * catch exceptions so a failed callout is logged and dropped rather than thrown to the caller.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

public class NDSys {

  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();
  /**
   * Class-wide counter field, but appendBackendCallOutInfoIn2Record's parameter and the local in
   * handleHttpTransportBackendCall share this name and shadow it, so neither touches this field.
   */
  private static long resourceID = 0L;

  // Instrumentation info [START]
  public static ThreadLocal<String> tlNdSid = new ThreadLocal<String>() {

    @Override
    protected String initialValue() {
      return ("");
    }
  };

  /**
   * Session ID held as text; handleCustomLogUpdation tries to parse it as a long, and the empty
   * initial value fails that parse and is written unchanged.
   */
  public static ThreadLocal<String> tlNVSid = new ThreadLocal<String>() {

    @Override
    protected String initialValue() {
      return ("");
    }
  };

  public static ThreadLocal<Short> tlNVPid = new ThreadLocal<Short>() {

    @Override
    protected Short initialValue() {
      return ((short) 0);
    }
  };

  /**
   * Compared against currentTestRun in handleCustomLogUpdation; a thread whose run number differs
   * from currentTestRun gets neither a TOPO nor an FP tag.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return (0L);
    }
  };

  /**
   * Per-thread slot written by savingStatusCode and read by statusCodeCapture; a thread that never
   * saves a code reads 0.
   */
  public static ThreadLocal<Integer> tlIntegrationPointStatusCode = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };

  /**
   * Per-thread counter; entry handlers pre-increment it, so the first callout recorded on a thread
   * gets sequence number 1.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return new Long(0);
    }
  };

  // Used for storing type for Tier Backend Monitoring called in seqBlob
  public static ThreadLocal<Integer> tlTierBackendType = new ThreadLocal<Integer>() {
    // The default of -1 means no type is known: appendBackendCallOutInfoIn2Record writes the type
    // field only when it is above -1, so the record then holds an empty field between two colons.
    @Override
    protected Integer initialValue() {
      return -1;
    }
  };

  public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return ("");
    }
  };

  // Used for storing type for Tier Backend called start_time for seqBlob
  public static ThreadLocal<Long> tlTierStartTime = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };

  // Used for storing type for Tier Backend called start_time In NanoSecond for seqBlob
  public static ThreadLocal<Long> tlTierStartTimeInNano = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };

  /**
   * Holds the resource ID that appendBackendCallOutInfoIn2Record writes as the last field of a
   * callout record.
   */
  public static ThreadLocal<Long> tlTierBackendURL = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };

  /**
   * Run number shared by all threads; log tagging happens only when a thread's tlTestRunNumber
   * equals it.
   */
  public static long currentTestRun = 0;

  public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() {

    @Override
    protected String initialValue() {
      return ("");
    }
  };

  // Instrumentation info [END]

  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>(){

    @Override protected Boolean initialValue() {
      return false;
    }
  };
  
  /**
   * In handleCustomLogUpdation a value of 0 blocks the FP tag, and any other value, including this
   * default of 9999, allows it.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return (9999);
    }
  };


  /**
   * Checked in handleCustomLogUpdation together with Server.InstrumentationBusy to decide how much
   * tracing to log.
   */
  public static int bciTraceLevel = 0;

  // seqNum corresponding to call out record, read this number and write it before append callout info in 2 record
  public static ThreadLocal<Long> tlSeqNumberForTierCallOut;

  
  /**
   * Builds one callout record and adds it to the thread's sequence blob. Example with seq 5, meta
   * ID 3, duration 2.345, type 1, id -1, relative start 12 and resource 7: "T5:3:2.345:1:-:12:7_".
   * checkToDumpFPSeqBlob then receives the builder.
   */
  public static void appendBackendCallOutInfoIn2Record(String BackendName, double duration, int typeBackend, long id,long startTime,long resourceID) {
    // Integer division by 1000 truncates, so an offset of 12,999 becomes 12.
    long relativeStartTime = (startTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get())/1000;
    StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
    sb.append('T');

    sb.append(tlSeqNumberForTierCallOut.get()); // SeqNum
    // Resetting to 0 after reading keeps a later record from reusing this sequence number unless a
    // new entry sets it again.
    tlSeqNumberForTierCallOut.set(0L);

    sb.append(':');

    sb.append(NDBackendMonitor.getBackendMetaId(BackendName)); // backend meta ID

    sb.append(':');
    sb.append(duration);

    sb.append(':');
    if (typeBackend > -1)
      sb.append(typeBackend);

    // A negative id is written as "-", so the field count stays the same whether or not an id is
    // present.
    if(id >= 0){
      sb.append(':');
      sb.append(id); // id
    } 
    else{
      sb.append(":-"); // id 
    }
    sb.append(':');
    sb.append(relativeStartTime);
    sb.append(':');
    sb.append(resourceID); // url ID

    // '_' ends the record and separates it from the next one in the same blob.
    sb.append('_');
    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
  }

  // create entry in meta id records for backend, and return id against name
  public static int getIDAndDumpBackendMetaRecord(String backendName){
    // The name is escaped before lookup, so the ID is keyed on the escaped form and not on the raw
    // name.
    String encodedBackendName = escapeHTMLForBackend(backendName);
    return NDHelper.getMethodId(encodedBackendName);
  }

  // Exit of an HTTP callout: updates backend monitoring data and appends the callout to the sequence blob
  public static void handleHTTPBackendCallMonitor() {

    try {

      if (!validateCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
        }
        return;
      }

      long startTime = tlTierStartTime.get();
      //Return if starttime is 0, it means exit record is called twice
      if(startTime == 0) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice." + 
                                                                 " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                                 ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                                 ", flowpathInstanceID=" + trxId.get());
        }
        return;
      }

      // Elapsed nanoseconds become milliseconds with three decimals: 2,345,678 ns / 1000 =
      // 2345.678, the cast truncates to 2345, and / 1000.0 gives 2.345.
      double duration = (System.nanoTime() - tlTierStartTimeInNano.get());
      duration = ((long)(duration/1000))/1000.0;

      String backendName = tlTierBackendName.get();
      showStackTrace(backendName);
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is "+ backendName);
      }
      NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
      // The record's start time and resource ID are read from the thread locals, not passed in; -1
      // as id makes the id field "-".
      appendBackendCallOutInfoIn2Record(backendName, duration, tlTierBackendType.get(), -1L, tlTierStartTime.get(),tlTierBackendURL.get());
      // Runs only after a successful append; if anything above throws, the catch logs the error
      // and this clearing step is skipped.
      clearAllCalloutThreadLocals();

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPBackendCallMonitor", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /**
   * Entry side of an HTTP transport callout: it names the backend from the URL, registers the
   * escaped URL as a resource ID, and stores the callout as type 1. A null urlObj throws inside
   * the try and is logged.
   */
  public static void handleHttpTransportBackendCall(URL urlObj, long startTime, long startTimeInNano){
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpTransportBackendCall called. Returning as conditions are failed.");
      }
      return;
    }

    //Return if starttime is 0
    if(startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpTransportBackendCall called. Returning as startTime is found 0." + 
                                                               " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                               ", flowpathInstanceID=" + trxId.get());
      }
      return;
    }
    try {
      String backendName = NDBackendManager.generateBackendNameForEndPointAddress(urlObj.toString());
      String backendResourceURL = urlObj.toString();
      // A local variable that shadows the class field of the same name; it stays 0 if no URL text
      // is available.
      long resourceID = 0;
      if (null != backendResourceURL){
        StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
        // The builder from sqlRecord is reused, so it is emptied first; otherwise text from an
        // earlier use would be escaped into this URL.
        sbb.setLength(0);
        escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        resourceID  = NDSys.checkAndProcessResourceURl(escapeURL);
      }

      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpTransportBackendCall", "Ignoring current HTTP Callout, due to exception occurred.", e);
    }
  }
  
  /**
   * Unlike the other entry handlers, this one runs without a validateCondition check; it assigns
   * the next sequence number and stores the CXF backend name with type 1.
   */
  public static void handleApacheCxfCallMethodCall(String endpoint, Method method,
      long startTime, long startTimeInNano) {
      try {
      // The new value is copied into tlSeqNumberForTierCallOut so the later exit record can be
      // tied to this entry.
      seqNum.set(seqNum.get() + 1); 
      tlSeqNumberForTierCallOut.set(seqNum.get());

      String backendname = NDBackendManager.generateCXFBackendNameWithService(endpoint);
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApacheCxfCallMethodCall", "Ignoring current HTTP Callout, due to exception coming.", e);
    }

  }

  
  /**
   * Exits early when backend monitoring is off, before any trace logging. It then passes the
   * elapsed milliseconds and URI to handleCloudantDbCallout under the "NoSQLDB_Cloudant_" prefix.
   */
  public static void handleCloudantDbCallMonitor(URI urlObj, long startTime) {
    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantDbCallMonitor called. Returning as conditions are failed.");
      }
      return;
    }

    if(startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCloudantDbCallMonitor called. Returning as startTime is found 0. It means exit record is called twice." + 
                                                               " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                               ", flowpathInstanceID=" + trxId.get());
      }
      return;
    }

    // Wall-clock milliseconds cast to int, unlike the nanosecond-based three-decimal durations of
    // the HTTP exit handlers.
    int duration = (int)(System.currentTimeMillis() - startTime);
    handleCloudantDbCallout(duration,urlObj,"NoSQLDB_Cloudant_");
  }
  
  /**
   * Entry side of an HTTP callout that has only a URI; it stores the start times with the "HTTP_"
   * prefix, type 1 and the URI, and does not touch seqNum here.
   */
  public static void handleHTTPBackendCallWithoutHeaders(URI uriObj, long startTime, long startTimeInNano) {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as conditions are failed.");
      }
      return;
    }

    //Return if starttime is 0
    if(startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSpringFrameworkRestTempleteCall called. Returning as startTime is found 0." + 
                                                               " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                               ", flowpathInstanceID=" + trxId.get());
      }
      return;
    }

    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, uriObj);
  }
  
  /**
   * Saves an integration-point status code for the current thread only; other threads do not see
   * it.
   */
  public static void savingStatusCode(int statusCode) {
    tlIntegrationPointStatusCode.set(statusCode);
  }
  
  public static int statusCodeCapture() {
    return tlIntegrationPointStatusCode.get();
  }

  
  /**
   * Exit handler that also takes a response status code: it applies the same guards and
   * three-decimal millisecond duration as the no-argument overload, then hands off to
   * handleURLInCaseOfHTTPCallout.
   */
  public static void handleHTTPBackendCallMonitor(int statusCode) {
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as conditions are failed.");
      }
      return;
    }

    long startTime = tlTierStartTime.get();
    //Return if starttime is 0, it means exit record is called twice
    if(startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice." + 
                                                               " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                               ", flowpathInstanceID=" + trxId.get());
      }
      return;
    }

    double duration = (System.nanoTime() - tlTierStartTimeInNano.get());
    duration = ((long)(duration/1000))/1000.0;

    handleURLInCaseOfHTTPCallout(statusCode, duration);
  }

  /**
   * Counts the callout as a success or a failure based on NDBTManager.arrErrorCodes. An error code
   * goes to the error variant of the record, which also carries the status code. A statusCode
   * outside the array's bounds throws, so the catch logs it and the thread locals are not cleared.
   */
  private static void handleURLInCaseOfHTTPCallout(int statusCode, double duration) {

    try {
      String backendName = tlTierBackendName.get();
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is "+ backendName);
      }
      boolean isSuccess = false;
      // A false entry at this index means the code is not an error, so the callout is counted as a
      // success.
      if(!NDBTManager.arrErrorCodes[statusCode]) {
        isSuccess = true;
        NDBackendMonitor.updateBackendMonitoringData(backendName, duration, isSuccess);
        appendBackendCallOutInfoIn2Record(backendName, duration, tlTierBackendType.get(), -1L, tlTierStartTime.get(),tlTierBackendURL.get());
      } else {
        NDBackendMonitor.updateBackendMonitoringData(backendName, duration, isSuccess);
        appendBackendCallOutInfoIn2RecordError(backendName, duration, tlTierBackendType.get(), -1L, tlTierStartTime.get(), statusCode,tlTierBackendURL.get());
      }
      clearAllCalloutThreadLocals();
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfHTTPCallout", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /**
   * Entry side of a RabbitMQ callout: the backend name comes from destination and port, and the
   * callout is stored as type 1 with a fresh sequence number.
   */
  public static void handleRabbitmqCallEntry(String destination, int port, long starttime, long starttimeInNano){
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleRabbitmqCallEntry called. Returning as conditions are failed.");
      }
      return;
    }
    try {

      seqNum.set(seqNum.get() + 1);
      tlSeqNumberForTierCallOut.set(seqNum.get());

      String backendname = NDBackendManager.generateRabbitJmsBackendName(destination, port);
      saveBackendInfoInThreadLocal(starttime,starttimeInNano,backendname,1);
      if(NDSys.getBCITrace() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue,"NDSys","in handleRabbitmqCallEntry","The destination for the jms callout:" + destination.toString());
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleRabbitmqCallEntry", "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
 
  
  /**
   * Records a Coherence call straight away rather than at a later exit, using the fixed backend
   * name "Coherence", type 3, and a sub-type taken from the method name and written in the id
   * field.
   */
  public static void handleHTTPCoherenceBackendCallMonitor(String methodName, long startTime) {
    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPCoherenceBackendCallMonitor called. Returning as conditions are failed.");
      }
      return;
    }

    if(startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPCoherenceBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice." + 
                                                               " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                               ", flowpathInstanceID=" + trxId.get());
      }
      return;
    }

    // An int number of milliseconds; once widened to double it is written with a ".0" suffix, for
    // example 15 becomes 15.0.
    int duration = (int)(System.currentTimeMillis() - startTime);
    showStackTrace(methodName);
    // Case-insensitive mapping: put=0, putAll=1, get=2, getAll=3, remove=4. Any other name keeps
    // -1, which the record writes as "-".
    int type_id = 3;
    int sub_type_id = -1;
    if(methodName.equalsIgnoreCase("get")){
      sub_type_id = 2;
    }
    else if(methodName.equalsIgnoreCase("getAll")){
      sub_type_id = 3;
    }
    else if(methodName.equalsIgnoreCase("put")){
      sub_type_id = 0;
    }
    else if(methodName.equalsIgnoreCase("putAll")){
      sub_type_id = 1;
    }
    else if(methodName.equalsIgnoreCase("remove")){
      sub_type_id = 4;
    }
    String backendName = "Coherence";
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for Coherence Callout is " + backendName);
    }
    NDBackendMonitor.updateBackendMonitoringData(backendName, duration, true);
    // Start time and resource ID come from the thread locals, not from the startTime argument.
    appendBackendCallOutInfoIn2Record(backendName, duration, type_id, sub_type_id, tlTierStartTime.get(),tlTierBackendURL.get());

  }
  
  /**
   * Entry side of a configured custom callout; it is stored as type 8 under the backend name from
   * NDClassTypeConfig.
   */
  public static void handleCustomCallout(String methodName, long startTime, long startTimeInNano){
    if (!NDBackendManager.isBackendMonitorEnabled()) return;
    if (!validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCustomCallout called. Returning as conditions are failed.");
      }
      return;
    }

    //Return if starttime is 0, it means exit record is called twice
    if(startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCustomCallout called. Returning as startTime is found 0. It means exit record is called twice."+ 
                                                               " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                               ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                               ", flowpathInstanceID=" + trxId.get());
      }
      return;
    }

    // If the configured lookup throws, the raw method name is kept as the backend name, and the
    // error is logged only when BCI tracing is above 0.
    String backendName = methodName;
    try{
      backendName = NDClassTypeConfig.getCustomCalloutBackendName(methodName);
    }catch(Exception e){
      if(NDSys.getBCITrace() > 0){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleCustomCallout",
                                 "Unable to set backendName for Custom Call out", e);
      }
    }
    // The sequence number is assigned only after both guards pass, so a rejected call uses no
    // number.
    seqNum.set(seqNum.get() + 1);
    tlSeqNumberForTierCallOut.set(seqNum.get());   
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 8);
  }

  // This ensures log lines get appended with trace data
  public static String handleCustomLogUpdation(String logMessage)
  {
    // When updating is turned off in the log handler, the message is returned exactly as it came
    // in.
    if(!ndAppLogHandler.enableUpdateLogMsgForNF)
    {
      return logMessage;
    }
   
    //first check that topology vector to be appended or not
    if(currentTestRun == tlTestRunNumber.get()){
      try {
        // A message that already holds "[TOPO" returns at once, so it gets no second TOPO tag and
        // no FP tag. A null message fails this check and becomes "null [TOPO:...]" through string
        // concatenation.
        if(null != logMessage && logMessage.indexOf("[TOPO") != -1){
          return logMessage; 
        }else{
          //append that topology info in logMessage if it is not appended earlier
          logMessage = logMessage + " " + "[" + "TOPO" + ":" + tlTestRunNumber.get() + ":" + NDSettings.ndBCISettings.getTierName() + ":" + NDSettings.ndBCISettings.getAppServerName() + ":" + NDSettings.ndBCISettings.getAppName() + "]";
        }
      }catch(Exception e){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleCustomLogUpdation unable to update message for custom logger");
      }

    }
   
    // The FP tag needs a non-zero target depth, a matching test run and, below,
    // tlLogCompleteFlowPath set to true.
    if(NDSys.tlTargetDepth.get() != 0 && currentTestRun == tlTestRunNumber.get()){
      if (!tlLogCompleteFlowPath.get()){
        if (NDSys.bciTraceLevel > 1 && Server.InstrumentationBusy) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out updateLogMessage." + tlLogCompleteFlowPath.get() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + tlTestRunNumber.get() + " flowpathInstanceID=" + trxId.get());
        }
        return logMessage;
      }

      try{
        // The session ID is normalized through a long parse, so "007" becomes "7". Text that does
        // not parse, including "", is kept as is, and the parse error is traced only above level
        // 3.
        String nvSid = NDSys.tlNVSid.get();
        try {
          long sid = Long.parseLong(nvSid);
          nvSid = sid+"";
        } catch (Exception e) {
          if (NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy){
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while converting session Id to long", e);
          }
        }
      

          // The tag has the form "[FP:run:trxId:firstTierFPID:ndSid:nvSid:pid]" and is appended
          // after any TOPO tag added above.
          logMessage = logMessage + " " + "[" + "FP" + ":" + tlTestRunNumber.get() + ":" + getTrxId() + ":" +
                       tlFirstTierFPID.get() + ":" + tlNdSid.get() + ":" + nvSid + ":" + tlNVPid.get() + "]";
      }catch(Exception e){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in handleCustomLogUpdation unable to update message for custom logger");
      }
      
    }
    else if (NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy)
    {
      // Reached only when the target depth is 0 or the test run differs; the message is still
      // returned with any TOPO tag added earlier.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning updateLogMessage. LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
                                                             ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + 
                                                             ", flowpathInstanceID=" + trxId.get());
    }   

    return logMessage;
    
  }
}

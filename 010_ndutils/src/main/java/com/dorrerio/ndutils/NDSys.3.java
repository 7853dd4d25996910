/*
 * Keeps per-thread instrumentation context in static ThreadLocals and uses it for two jobs: timing
 * backend callouts and tagging server access-log lines. The timing overloads of
 * saveBackendInfoInThreadLocal first close the callout pending on the current thread by measuring
 * its elapsed time and reporting it, then store the new start, name, type and resource id. The
 * report depends on isHttpCallOut and the backend name: Coherence and Cloudant go to per-thread
 * counter objects, other HTTP callouts to backend monitoring and the callout record, and non-HTTP
 * calls to the DB sequence blob. The access-log methods build TOPO and FP tags from the same
 * thread's session and test-run values.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.io.CharArrayWriter;
import java.net.URL;

public class NDSys {
  public static NDAppLogHandler ndAppLogHandler = new NDAppLogHandler();
  private static long resourceID = 0;

  /**
   * Defaults to the empty string, so a thread that never set it writes an empty field in the FP
   * tag rather than null.
   */
  public static ThreadLocal<String> tlNdSid = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  }; /* this is to keep Application Session Id with respect to server */

  /**
   * Kept as text; the access-log methods parse it as a long only to normalize it, and keep it
   * as-is when it does not parse, which includes the empty default.
   */
  public static ThreadLocal<String> tlNVSid = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };/* this is to keep NV Session Id with respect to server */

  public static ThreadLocal<Short> tlNVPid = new ThreadLocal<Short>() {
    protected Short initialValue() {
      return 0;
    }
  };/* this is to keep NV Parent Session Id with respect to server */

  /**
   * Compared with currentTestRun by every access-log method; with the default 0, tags are added
   * only while currentTestRun is also 0.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
   protected Long initialValue() {
     return 0L;
    }
  };

  //ThreadLocal for saving all the context (like backend name, backend type and start time) for Tier
  public static ThreadLocal<Integer> tlTierBackendType = new ThreadLocal<Integer>() {
    // -1 means no type is set; a value of 9 gets the CASSANDRA_ prefix when a non-HTTP callout is
    // closed.
    protected Integer initialValue() {
      return -1; // backendType
    }
  };/* this is to keep backend type for tier */

  /**
   * A non-empty name is what marks a callout as pending: the timing overloads close and report the
   * previous callout only when this holds a non-empty value.
   */
  public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };/* this is to Store backend Name for tier*/

  /**
   * Epoch milliseconds; passed as the start to the callout record and, for non-HTTP calls, turned
   * into seconds relative to the flowpath start.
   */
  public static ThreadLocal<Long> tlTierStartTime = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0L;
    }
  };/* this is to Store starttime in milliseconds for backend  */

  /**
   * Used only to measure duration against System.nanoTime when the pending callout is closed.
   */
  public static ThreadLocal<Long> tlTierStartTimeInNano = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0L;
    }
  };/* this is to Store  starttime in nanoseconds for backend */

  /**
   * Used as the counter index for Coherence and Cloudant, and as the sub type passed to the DB
   * sequence blob.
   */
  public static ThreadLocal<Long> tlBackendSubType = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return -1L;
    }
  };/* this is to Store backend sub type */

  // ThreadLocal variable will set True this for HTTP CallOut.
  public static ThreadLocal<Boolean> isHttpCallOut = new ThreadLocal<Boolean>() {
    // Every timing overload sets this back to true after storing a new callout, so a false value
    // selects the DB branch only for the callout pending at that moment.
    protected Boolean initialValue() {
      return true;
    }
  };

  /**
   * Only the five-argument overload writes this; the other overloads leave the previous id in
   * place.
   */
  public static ThreadLocal<Long> tlTierBackendURL = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0l;
    }
  };/* this is to keep resource id of backend URL */

  /**
   * Process-wide test run; a thread whose tlTestRunNumber differs from it gets no access-log tags.
   */
  public static long currentTestRun = 0;

  public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };/* this is to keep first tier flowpath id */

  // trace level for BCI logging
  public static int bciTraceLevel;

  /**
   * Builds the name from the prefix and the URL and, for a non-null URL, escapes the URL text and
   * turns it into a resource id before delegating; a null URL leaves the id at 0. On an exception
   * the delegate is never reached, so the previous pending callout is neither closed nor replaced.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, URL urlObj) {
    try {
      long resourceID = 0;
      String backendName = prefix + NDBackendManager.generateHttpBackendName(urlObj);

      if (null != urlObj) {
        String backendResourceURL = urlObj.toString();
        // Borrows the thread's SQL record builder as scratch space and empties it before and
        // after, so its owner never sees leftover URL text.
        StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
        sbb.setLength(0);
        escapeHTML(sbb, backendResourceURL);
        String escapeURL = sbb.toString();
        resourceID = checkAndProcessResourceURl(escapeURL);
        sbb.setLength(0);
      }
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal",
          "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }

  /**
   * Closes any pending callout and records new start times but stores no name or type; the
   * two-argument overload can supply those separately.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, Long startTimeInNano) {
    // The empty-string literal is tested first so a null name cannot throw; empty and null both
    // mean nothing is pending.
    if (!"".equals(tlTierBackendName.get()) && (null != tlTierBackendName.get())) {
      try {
        double duration = System.nanoTime() - tlTierStartTimeInNano.get();
        // Nanoseconds are truncated to whole microseconds and then expressed as milliseconds, e.g.
        // 2,345,678 ns becomes 2345 µs and then 2.345 ms.
        duration = (((long) (duration / 1000.0)) / 1000.0);

        if (isHttpCallOut.get()) {
          if (tlTierBackendName.get().equalsIgnoreCase("Coherence")) { //Adding a check if adding in case of coherence call.
            ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
            // Only the first callout on this counter object triggers the flowpath start handling
            // with its backend id; later ones just add to the counters.
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(tlBackendSubType.get(), duration, true);
          } else if (tlTierBackendName.get().equalsIgnoreCase("NoSQLDB_Cloudant")) { //Adding a check if adding in case of Cloudant call.
            ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(tlBackendSubType.get(), duration, true);
          } else {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated backend name for the Callout " + tlTierBackendName.get());
            NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(), duration, false);
            // Reported with the fixed values -1 and 0, the epoch start time saved when the callout
            // began, and the stored URL resource id.
            appendBackendCallOutInfoIn2RecordError(tlTierBackendName.get(), duration, tlTierBackendType.get(), -1, tlTierStartTime.get(), 0, tlTierBackendURL.get());
          }
        } else {
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated Vector is " + tlTierBackendName.get());
          NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(), duration, false);
          // The start is shifted by Server.cavEpochDiffTime and made relative to the flowpath
          // timestamp; the int cast binds before the division, so 12,500 ms becomes int 12500 and
          // then 12 seconds.
          long relativeStartTime = tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
          int relativeStartTimeInSec = (int) relativeStartTime / 1000;
          // Rewrites the stored name itself, so the prefixed name is what goes to the sequence
          // blob.
          if (tlTierBackendType.get() == 9) { //Adding Cassandra Prefix with Cassanra db call
            tlTierBackendName.set("CASSANDRA_" + tlTierBackendName.get());
          }
          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(tlTierBackendName.get(), relativeStartTimeInSec, duration, tlBackendSubType.get(), tlTierBackendType.get(), 0);
        }
        // Reached only when reporting succeeded; an exception jumps to the catch and skips it.
        clearAllCalloutThreadLocals();
      
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
      }

    }
    // Runs whether or not a callout was closed, and even after a failed close, so the new start
    // always replaces the old one.
    tlTierStartTime.set(startTime);
    tlTierStartTimeInNano.set(startTimeInNano);
    isHttpCallOut.set(true);
  }

  /**
   * Returns the tag text for a WebLogic access-log line, or an empty string when tagging is off,
   * instrumentation is idle, or the thread belongs to another test run.
   */
  public static String updateWeblogicAccessLog() {
    if (!NDAppLogHandler.enableUpdateLogMsgForNF || !Server.InstrumentationBusy)
      return "";
    /* builds the [TOPO:...] and [FP:...] tags for the access log */
    String logMessage = "";
    if (NDSys.currentTestRun != tlTestRunNumber.get())
      return "" ;

    try{  
      logMessage = " [TOPO:" + tlTestRunNumber.get() + ":" + NDSettings.ndBCISettings.getTierName() + ":" + NDSettings.ndBCISettings.getAppServerName() + ":" + NDSettings.ndBCISettings.getAppName() + "]";

      String nvSid = tlNVSid.get();
      try {
        // Round-trips through long to normalize the id, e.g. "0042" becomes "42"; on failure the
        // original text is kept.
        long sid = Long.parseLong(nvSid);
        nvSid = sid + "";
      } catch(Exception e){
         if(bciTraceLevel > 3 && Server.InstrumentationBusy)
        	 NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while converting session Id to long", e);
      }

      // FP fields in order: test run, transaction id, first tier flowpath id, ND session id, NV
      // session id, NV parent id.
      logMessage = logMessage + " " + "[" + "FP" + ":" + tlTestRunNumber.get() +":"+ getTrxId() +":"+ tlFirstTierFPID.get() + ":" + tlNdSid.get() + ":" + nvSid + ":" + tlNVPid.get() + "]";
    }catch(Exception e){
      // On failure the text built so far is returned, which may be only the TOPO tag or still
      // empty.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateWeblogicAccessLog unable to update message for custom logger");
      //unable to update message for customer logger, null exception possible
    }
    return logMessage;
  }

  /**
   * Returns the message with both tags placed before its final character, or unchanged when
   * tagging is off, a TOPO tag is already present, or the test run differs.
   */
  public static String updateJettyLogbackAccessLog(String message) {
    if (!NDAppLogHandler.enableUpdateLogMsgForNF || !Server.InstrumentationBusy)
      return message;

    // The TOPO check stops a line that already carries tags from being tagged a second time.
    if ((null != message) && (message.indexOf("[TOPO") != -1)) { // msg already Appended no need to append anything.
      return message;
    }

    if (NDSys.currentTestRun != tlTestRunNumber.get())
      return message;

    try {  
      String logMessage = " [TOPO:" + tlTestRunNumber.get() + ":" + NDSettings.ndBCISettings.getTierName() + ":" + NDSettings.ndBCISettings.getAppServerName() + ":" + NDSettings.ndBCISettings.getAppName() + "]";
      String nvSid = tlNVSid.get();
      try {
        long sid = Long.parseLong(nvSid);
        nvSid = sid + "";
      } catch (Exception e) {
        if(bciTraceLevel > 3 && Server.InstrumentationBusy)
          NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while converting session Id to long", e);
      }

      logMessage = logMessage + " " + "[" + "FP" + ":" + tlTestRunNumber.get() +":"+ getTrxId() +":"+ tlFirstTierFPID.get() + ":" + tlNdSid.get() + ":" + nvSid + ":" + tlNVPid.get() + "]";
      // Treats the last character as the line terminator; an empty or null message throws here and
      // the catch returns it unchanged.
      message = message.substring(0, message.length() - 1); // We are removing last new line char, from the string, and add it back after the tags.
      message = message + logMessage + '\n';
    } catch(Exception e){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateJettyLogbackAccessLog unable to update message for custom logger");
      //unable to update message for customer logger, null exception possible
    }
    return message;
  }

  /**
   * Appends both tags in place to the end of the buffered line with no newline handling; the
   * guards match the Jetty variant.
   */
  public static void updateTomcatAccessLog(CharArrayWriter writer) {
    if (!NDAppLogHandler.enableUpdateLogMsgForNF || !Server.InstrumentationBusy)
      return;

    // Searches the whole buffered text for an existing TOPO tag so a line already tagged gets
    // nothing more.
    if ((null != writer) && (writer.toString().indexOf("[TOPO") != -1)) { // msg already Appended no need to append anything.
      return;
    }

    if (NDSys.currentTestRun != tlTestRunNumber.get())
      return ;

    try
    {
      String logMessage = " [TOPO:" + tlTestRunNumber.get() + ":" + NDSettings.ndBCISettings.getTierName() + ":" + NDSettings.ndBCISettings.getAppServerName() + ":" + NDSettings.ndBCISettings.getAppName() + "]";

      String nvSid = tlNVSid.get();
      try {
        long sid = Long.parseLong(nvSid);
        nvSid = sid + "";
      } catch (Exception e) {
        if(bciTraceLevel > 3 && Server.InstrumentationBusy)
          NDListener.logBCIError(Server.TestRunIDValue, "", "","Exception while converting session Id to long", e);
      }

      logMessage = logMessage + " " + "[" + "FP" + ":" + tlTestRunNumber.get() +":"+ getTrxId() +":"+ tlFirstTierFPID.get() + ":" + tlNdSid.get() + ":" + nvSid + ":" + tlNVPid.get() + "]";
      writer.append(logMessage);
    } catch(Exception e){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","in updateTomcatAccessLog unable to update message for custom logger");
      //unable to update message for customer logger, null exception possible
    }
  }

  /**
   * Sets only name and type, without closing a pending callout or touching the start times.
   */
  private static void saveBackendInfoInThreadLocal(String backendName, int backendType) {
    tlTierBackendName.set(backendName);
    tlTierBackendType.set(backendType);
  }

  /**
   * Same close-and-report steps as the other timing overloads, then stores a complete new callout;
   * the URL resource id keeps its previous value.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, int backendType) {
    if (!"".equals(tlTierBackendName.get()) && (null != tlTierBackendName.get())) {
      try {
        double duration = System.nanoTime() - tlTierStartTimeInNano.get();
        // Same conversion as above: truncated microseconds expressed as milliseconds with three
        // decimals.
        duration = (((long) (duration / 1000.0)) / 1000.0);
        if (isHttpCallOut.get()) {
          if (tlTierBackendName.get().equalsIgnoreCase("Coherence")) { //Adding a check if adding in case of coherence call.   
            ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(tlBackendSubType.get(), duration, true);
          } else if (tlTierBackendName.get().equalsIgnoreCase("NoSQLDB_Cloudant")) { //Adding a check if adding in case of Cloudant call.
            ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(tlBackendSubType.get(), duration, true);
          } else {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated backend name for the Callout " + tlTierBackendName.get());
            NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(), duration, false);
            appendBackendCallOutInfoIn2RecordError(tlTierBackendName.get(), duration, tlTierBackendType.get(), -1, tlTierStartTime.get(), 0, tlTierBackendURL.get());
          }
        } else {
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated Vector is " + tlTierBackendName.get());
          NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(), duration, false);
          long relativeStartTime = tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
          int relativeStartTimeInSec = (int) relativeStartTime / 1000;
          if (tlTierBackendType.get() == 9) { //Adding Cassandra Prefix with Cassanra db call
            tlTierBackendName.set("CASSANDRA_" + tlTierBackendName.get());
          }
          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(tlTierBackendName.get(), relativeStartTimeInSec, duration, tlBackendSubType.get(), tlTierBackendType.get(), 0);
        }
        clearAllCalloutThreadLocals();
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
      }
    }
    tlTierStartTime.set(startTime);
    tlTierStartTimeInNano.set(startTimeInNano);
    tlTierBackendName.set(backendName);
    tlTierBackendType.set(backendType);
    isHttpCallOut.set(true);
  }

  /**
   * Full form that also stores the URL resource id; the URL overload delegates here. The pending
   * callout is reported with the old resource id before the new one is written.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, long resourceID, int backendType, String backendName) {
    if (!"".equals(tlTierBackendName.get()) && (null != tlTierBackendName.get())) {
      try {
        double duration = System.nanoTime() - tlTierStartTimeInNano.get();
        duration = (((long) (duration / 1000.0)) / 1000.0);
        if (isHttpCallOut.get()) {
          if (tlTierBackendName.get().equalsIgnoreCase("Coherence")) { //Adding a check if adding in case of coherence call.   
            ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(tlBackendSubType.get(), duration, true);
          } else if (tlTierBackendName.get().equalsIgnoreCase("NoSQLDB_Cloudant")) { //Adding a check if adding in case of Cloudant call.
            ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
            if (cbdObj.isFirstTime) {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
            }
            cbdObj.updateCounterAtIndex(tlBackendSubType.get(), duration, true);
          } else {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated backend name for the Callout " + tlTierBackendName.get());
            NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(), duration, false);
            appendBackendCallOutInfoIn2RecordError(tlTierBackendName.get(), duration, tlTierBackendType.get(), -1, tlTierStartTime.get(), 0, tlTierBackendURL.get());
          }
        } else {
          if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated Vector is " + tlTierBackendName.get());
          NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(), duration, false);
          long relativeStartTime = tlTierStartTime.get() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
          // Same arithmetic as the other overloads: the long is cast to int first, then
          // integer-divided by 1000.
          int relativeStartTimeInSec = (int) relativeStartTime / 1000;
          if (tlTierBackendType.get() == 9) { //Adding Cassandra Prefix with Cassanra db call
            tlTierBackendName.set("CASSANDRA_" + tlTierBackendName.get());
          }
          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(tlTierBackendName.get(), relativeStartTimeInSec, duration, tlBackendSubType.get(), tlTierBackendType.get(), 0);
        }
        clearAllCalloutThreadLocals();
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
      }
    }
    tlTierStartTime.set(startTime);
    tlTierStartTimeInNano.set(startTimeInNano);
    tlTierBackendName.set(backendName);
    tlTierBackendType.set(backendType);
    // Written last with the other values, so the next close reports this callout under this id.
    tlTierBackendURL.set(resourceID);
    isHttpCallOut.set(true);
  }
}

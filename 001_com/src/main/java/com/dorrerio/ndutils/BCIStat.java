/*
 * Builds a readable diagnostic report of agent settings, entry-point tables and connection status
 * in a StringBuilder that the caller passes in. Each static method appends one titled section of
 * "name = value" lines, reading static state spread across NDSettings, NDSys, NDSysEx, Server and
 * the monitor classes. Every section catches any Exception, reports it through
 * NDListener.logBCIError tagged with Server.TestRunIDValue, and then returns true, so the boolean
 * result says nothing about success and the caller must read the buffer itself. A failure part-way
 * through a section leaves the lines already appended in the buffer. dumpHeartBeatSettings also
 * needs ndlistenerobj to point at a listener before its data-channel lines can be produced.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.mbean.NDMBeanMonitor;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;

import java.util.Map;

/**
 * Holds only static members, so callers use the class directly and never create an instance;
 * nothing here is synchronized, and the dump reads each value at the moment it is appended.
 */
public class BCIStat {
  /**
   * Read only by dumpHeartBeatSettings, to reach the data dispatcher and its collector channel;
   * nothing in this class assigns it, so while it is null the first data-channel line throws
   * NullPointerException, which is caught and logged, and that section stops there.
   */
  public static NDListener ndlistenerobj = null;

  /**
   * Reads every value from NDSettings.ndASSettings and its nioSettings inside one try block, so if
   * ndASSettings is null the first getter throws and only the header line stays in the buffer; the
   * rest of the section is lost and the error is logged.
   */
  public static boolean dumpASSettings(StringBuilder sb) {
    try {
      sb.append("Logging AS Related Settings ---------------->\n");
      sb.append(" \tASSampleInterval  = " + NDSettings.ndASSettings.getThreadSampleInterval() + "\n");
      sb.append(" \tASThresholdMatchCount = " + NDSettings.ndASSettings.getThresholdMatchCount() + "\n");
      sb.append(" \tASReportInterval = " + NDSettings.ndASSettings.getThreadReportInterval() + "\n");
      sb.append(" \tASReportDumpMode = " + NDSettings.ndASSettings.getThreadReportDumpMode() + "\n");
      sb.append(" \tASStateReport = " + NDSettings.ndASSettings.getThreadStateReport() + "\n");
      sb.append(" \tASStackComparingDepth = " + NDSettings.ndASSettings.getThreadStackCompareDepth() + "\n");
      sb.append(" \tASStackCompareOption = " + NDSettings.ndASSettings.getThreadStackCompareOption() + "\n");
      sb.append(" \tASDoNotFilterBlocked = " + NDSettings.ndASSettings.isASDoNotFilterBlocked() + "\n");
      sb.append(" \tASPositiveThreadFilters = " + NDSettings.ndASSettings.isASPositiveThreadFilters() + "\n");
      sb.append(" \tASNegativeThreadFilter = " + NDSettings.ndASSettings.isASNegativeThreadFilter() + "\n");
      sb.append(" \tASDepthFilter = " + NDSettings.ndASSettings.getThreadFilteringStackDepth() + "\n");
      sb.append(" \tASTraceLevel = " + NDSettings.ndASSettings.getThreadFilteringStackDepth() + "\n");
      sb.append(" \tASDataBufferSize = " + NDSettings.ndASSettings.getDataBufferSize() + "\n");
      sb.append(" \tASDataBufferMaxCount = " + NDSettings.ndASSettings.getMaxBuffer() + "\n");
      // The minimum buffer count and the lines after ASEnableFPSummaryReport come from public
      // fields of nioSettings read directly, not through getters, so they show whatever those
      // fields hold at this moment.
      sb.append(" \tASDataBufferMinCount = " + NDSettings.ndASSettings.nioSettings.minBuffers + "\n");
      sb.append(" \tASEnableFPSummaryReport = " + NDSettings.ndASSettings.isASEnableFPInSummaryReport() + "\n");
      sb.append(" \tASResumeDataBuffFreePct = " + NDSettings.ndASSettings.nioSettings.resumeBuffFreePct + "\n");
      sb.append(" \tASAllocateDataBuffOnFailure " + NDSettings.ndASSettings.nioSettings.allocAfterFailure + "\n");
      // The final line of each section ends with two newlines, which leaves a blank line between
      // this section and whatever is appended next.
      sb.append(" \tASReportBufferMaxSize = " + NDSettings.ndASSettings.nioSettings.reportBufferMaxSize + "\n\n");
    } catch (Exception e) {
      // The two empty strings fill the middle parameters of logBCIError; only the test run id, the
      // message and the exception carry information here.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpASSettings() method.", e);
    }
    return true;
  }

  /**
   * Writes the current test run and the agent identification part of the control connection
   * request message; both reads share one try block.
   */
  public static boolean logBCIStatus(StringBuilder sb) {
    try {
      sb.append("Logging Basic Status of BCI --------->\n");
      sb.append(" \tCurrTestRun = " + NDSys.getCurrentTestRun() + "\n");
      // substring(16) drops the first 16 characters of the request message; a 20-character message
      // would print its last 4 characters, while a message shorter than 16 characters throws
      // StringIndexOutOfBoundsException, which is caught below, leaving only the CurrTestRun line
      // in this section.
      sb.append(" \tAgentInfo = " + NDSettings.ndBCISettings.getControlConnectionReqMessage().substring(16) + "\n\n");
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call logBCIStatus() method.", e);
    }
    return true;
  }

  /**
   * Collects settings from four classes, NDBTMonitor, NDBackendMonitor, NDBackendManager and
   * NDMethodMonitor, through their static getters; one failing getter ends the section at that
   * line.
   */
  public static boolean dumpBTSettings(StringBuilder sb) {
    try {
      sb.append("Logging BT Settings --->\n");
      sb.append(" \tenableBTMonitor is = " + NDBTMonitor.isBTMonitorOn() + "\n");
      sb.append(" \tBTAggDataArraySize is = " + NDBTMonitor.getAggDataArraySize() + "\n");
      sb.append(" \tenableBTMonitorTrace is = " + NDBTMonitor.getBtMonitorTraceLevel() + "\n");
      sb.append(" \tmaxBTCount is = " + NDBTMonitor.getAggDataArraySize() + "\n");
      sb.append(" \tmaxIPCount is = " + NDBackendMonitor.getMaxIPCount() + "\n");
      sb.append(" \tenableBackendMonitor is = " + NDBackendManager.isBackendMonitorEnabled() + "\n");
      sb.append(" \tndMonitorInterval is = " + NDMethodMonitor.getNDMonitorInterval() + "\n");
      sb.append(" \tndMethodMonTraceLevel is = " + NDMethodMonitor.getMethodMonTraceLevel() + "\n\n");
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpBTSettings() method.", e);
    }
    return true;
  }

  /**
   * Most values come from static getters and fields of NDSys, with one from NDBTMonitor, one from
   * NDFlowpathGenerator and the version id read straight from Server; they share one try block, so
   * output stops at the first getter that throws.
   */
  public static boolean dumpFPSettings(StringBuilder sb) {
    try {
      sb.append("Logging FP Settings ---------->\n");
      sb.append(" \tenableFPTrace = " + NDSys.getFpTraceLevel() + "\n");
      sb.append(" \tenableCpuTime = " + NDSys.enableCpuTime + "\n");
      sb.append(" \tenableForcedFPChain = " + NDSys.enableForcedFlowpathChainMode + "\n");
      sb.append(" \tdoNotDiscardFlowPaths is = " + NDBTMonitor.isNotToDisacrdAnyTransaction() + "\n");
      sb.append(" \tFPMaxAllowedAgeInSec = " + NDSys.getFPMaxAllowedAgeInMS() + "\n");
      sb.append(" \tcorrelationIDHeader = " + NDSys.getCorrelationIdHeader() + "\n");
      sb.append(" \tenableDCHeartBeat = " + NDSys.getNdcBciDataConnectionHeartBeat() + "\n");
      sb.append(" \tmaxCharInSeqBlob = " + NDFlowpathGenerator.getMaxCharactersInSeqBlob() + "\n");
      // Server.fpgVID is read as a public static field, so the value printed is whatever it holds
      // when this line runs.
      sb.append(" \tfpVersionID = " + Server.fpgVID + "\n");
      sb.append(" \tbciMaxServiceMethodsPerFP = " + NDSys.getBciMaxServiceMethodsPerFP() + "\n");
      sb.append(" \tbciMaxNonServiceMethodsPerFP = " + NDSys.getBciMaxNonServiceMethodsPerFP() + "\n");
      sb.append(" \tlogLevelOneFpMethod = " + NDSys.isLogLevelOneFpMethod() + "\n");
      sb.append(" \tentryMethodMaxDepth = " + NDSys.getEntryMethodMaxDepth() + "\n\n");
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpFPSettings() method.", e);
    }
    return true;
  }

  /**
   * Combines the SQL trace level from NDSettings.ndSQLSettings with values held by NDSQLProcessor
   * and NDSys; a null ndSQLSettings stops the section right after its header.
   */
  public static boolean dumpSQLSettings(StringBuilder sb) {
    try {
      sb.append("Logging Sql Settings ---------=\n");
      sb.append(" \ttSQLTraceLevel = " + NDSettings.ndSQLSettings.getSqlTraceLevel() + "\n");
      sb.append(" \tDBIPName = " + NDSQLProcessor.getDBIPName() + "\n");
      sb.append(" \tdumpSQLQuery = " + NDSys.getDumpSqlQuery() + "\n\n");
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpSQLSettings() method.", e);
    }
    return true;
  }

  /**
   * The header is appended outside any try block; the entry-point maps of NDClassTypeConfig are
   * then dumped one after another in a fixed order, each guarded by its own try block, so an
   * exception in one map is logged and the later maps are still written.
   */
  public static boolean dumpEntryPointsFile(StringBuilder sb) {
    sb.append("Logging EntryPoints File ------------->\n");

    try {
      // An empty map adds nothing, not even its subheading, so a map missing from the output means
      // it was empty or raised an exception, which then appears in the error log.
      if (!NDClassTypeConfig.ClassEntryMap.isEmpty()) {
        sb.append("\nName and Type of Class Entry -->\n ");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ClassEntryMap.entrySet()) {
          // String concatenation turns a null key or value into the text "null" rather than
          // throwing, so exceptions here come from the map itself, from iteration, or from a
          // value's toString.
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      // The logged message is the same fixed text whatever exception occurred while checking or
      // iterating this map.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.MethodEntryMap.isEmpty()) {
        // This subheading, like most that follow, starts with a newline and ends with two
        // newlines, so a blank line separates it from its first entry.
        sb.append(" \nName and Type of Method Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.MethodEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "MethodEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.DBClassEntryMap.isEmpty()) {
        sb.append(" \nName and Type of DBClass Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.DBClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "DBClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.DBInterfaceMap.isEmpty()) {
        sb.append(" \nName and Type of DBInterface Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.DBInterfaceMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "DBInterfaceEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.ExceptionClassEntryMap.isEmpty()) {
        sb.append(" \nName and Type of Exception Class Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ExceptionClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ExceptionClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.ExceptionMethodEntryMap.isEmpty()) {
        sb.append("\nName and Type of Exception Method Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ExceptionMethodEntryMap.entrySet()) {
          // Entries of this map use a " \t " prefix where the other maps use a plain tab, so its
          // lines are indented a little differently in the report.
          sb.append(" \t " + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ExceptionMethodEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.LogClassEntryMap.isEmpty()) {
        sb.append("\nName and Type of Log Class Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.LogClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "LogClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.LogMethodEntryMap.isEmpty()) {
        sb.append("\nName and Type of Log Method Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.LogMethodEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "LogMethodEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.ThreadClassEntryMap.isEmpty()) {
        sb.append("\nName and Type of Thread Class Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ThreadClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ThreadClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.ThreadMethodEntryMap.isEmpty()) {
        sb.append("\nName and Type of Thread Method Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ThreadMethodEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ThreadMethodEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.AsyncHttpClassEntryMap.isEmpty()) {
        // This subheading ends with a newline followed by a space, so the first entry under it
        // starts with a space before its tab.
        sb.append("\nName and Type of Async Http Class Entry -->\n ");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.AsyncHttpClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "AsyncHttpClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.AsyncHttpMethodEntryMap.isEmpty()) {
        sb.append("\nName and Type of Async Http Method Entry -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.AsyncHttpMethodEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "AsyncHttpMethodEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.ExecutorClassEntryMap.isEmpty()) {
        // Map lines iterate entrySet directly, so the order of entries follows whatever iteration
        // order the map type in NDClassTypeConfig gives.
        sb.append("\nName and Type of Executor Class Entry Map -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ExecutorClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ExecutorClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.ExecutorMethodEntryMap.isEmpty()) {
        sb.append("\nName and Type of Executor Method Entry Map -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.ExecutorMethodEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "ExecutorMethodEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.GenericJdbcEntryMap.isEmpty()) {
        sb.append("\nName and Type of Generic Jdbc Entry Map -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.GenericJdbcEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "GenericJdbcEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.GenericJmsEntryMap.isEmpty()) {
        sb.append("\nName and Type of Generic Jms EntryMap -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.GenericJmsEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "GenericJmsEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.PlayClassEntryMap.isEmpty()) {
        sb.append("\nName and Type of Play Class Entry Map -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.PlayClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "PlayClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.LoggerClassEntryMap.isEmpty()) {
        sb.append("\nName and Type of Logger Class EntryMap -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.LoggerClassEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "LoggerClassEntryMap contain NULL values", e);
    }

    try {
      if (!NDClassTypeConfig.LoggerMethodEntryMap.isEmpty()) {
        sb.append("\nName and Type of Logger Method  EntryMap -->\n\n");
        for (Map.Entry<String, Object> entry : NDClassTypeConfig.LoggerMethodEntryMap.entrySet()) {
          sb.append("\t" + entry.getKey() + " | " + entry.getValue() + "\n");
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "LoggerMethodEntryMap contain NULL values", e);
    }
    // Returns true even when every map block failed; the error log is the only record of which
    // maps were skipped.
    return true;
  }

  /**
   * Around fifty values share a single try block, so one throwing getter drops every line after
   * it; for example, a null NDFileBasedKeywordHandler.prevAppLogFileModel leaves only the header
   * in the buffer.
   */
  public static boolean dumpOtherBciKeywords(StringBuilder sb) {
    try {
      sb.append("Logging Other BCI Settings ----------> \n");
      // Dereferences the stored application log file model directly to print its file name.
      sb.append(" \tNDAppLogFile = " + NDFileBasedKeywordHandler.prevAppLogFileModel.getFileName() + "\n");
      sb.append(" \tAppLogTraceLevel = " + NDSettings.ndGLCS.getAppLogTraceLevel() + "\n");
      sb.append(" \tenableCloudantBackendMode = " + NDSys.getCloudantBackendMode() + "\n");
      sb.append(" \tenableHeartBeatLog = " + NDSys.getHeartbeatLogMode() + "\n");
      sb.append(" \tflushInterval = " + NDDataDispatcher.getFlushInterval() + "\n");
      sb.append(" \tbciDataBufferMaxSize = " + NDSys.getDataBufferMaxSize() + "\n");
      sb.append(" \tbciUriLogLevel = " + NDSys.getBCIURILogLevel() + "\n");
      sb.append(" \tfor bciUriMaxLength = " + NDSys.getBCIURIMaxLen() + "\n");
      sb.append(" \turlLength = " + NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLength() + "\n");
      sb.append(" \turiQueryLength = " + NDSettings.ndHttpCaptureSettings.getHttpCaptureTraceLevel() + "\n");
      sb.append(" \tbciInstrSessionPct = " + NDSys.getBCIInstrumentSessionPct() + "\n");
      sb.append(" \tctrlConnIdleTimeMaxCount = " + NDSys.getTargetIdleCountOnControlConnection() + "\n");
      sb.append(" \tinstrProfileContentMaxIdleTime = " + NDSys.getTargetInstrrofileContentTimeOut() + "\n");
      sb.append(" \tenableBciDebug = " + NDSys.getBCITrace() + "\n");
      sb.append(" \tenableBciError = " + NDSys.getEnableBCIErrorlog() + "\n");
      sb.append(" \tInstrTraceLevel = " + NDInstrumentProfileHandler.getInstrumentTarceLevel() + "\n");
      sb.append(" \tcaptureHttpTraceLevel = " + NDSettings.ndHttpCaptureSettings.getHttpCaptureTraceLevel() + "\n");
      // threadCleanUpCount, NDExceptionMonitor.traceLevel and several later values are public
      // static fields read without getters.
      sb.append(" \tthreadCleanUpCount = " + NDSettings.threadCleanUpCount + "\n");
      sb.append(" \tcaptureExceptionTraceLevel = " + NDExceptionMonitor.traceLevel + "\n");
      sb.append(" \tenableThreadCallout = " + ThreadCallOutHandler.isThreadCallOutEnabled() + "\n");
      sb.append(" \tthreadIdleTimeout = " + ThreadCallOutHandler.getThreadIdleTimeout() + "\n");
      sb.append(" \tenableJVMThreadMonitor = " + NDThreadMonitor.isJVMThreadMonitorEnabled() + "\n");
      sb.append(" \tenableThreadMonTraceLevel = " + NDThreadMonitor.getThreadMonitoringTraceLevel() + "\n");
      sb.append(" \tenableThreadCalloutDepth = " + ThreadCallOutHandler.enableThreadCalloutDepth + "\n");
      sb.append(" \tenableTrxCtxRestore = " + NDSys.isEnableTrxCtxRestore() + "\n");
      sb.append(" \tenableNewThreadCallout = " + NDSys.isEnableNewThreadCallout() + "\n");
      sb.append(" \tenableWrappingThreadCallout = " + ThreadCallOutHandler.isUseWrapping() + "\n");
      sb.append(" \tenableExecutorInterfaceCapturing = " + ThreadCallOutHandler.isExecutorEnable() + "\n");
      sb.append(" \tenableBackendMonTrace = " + NDBackendMonitor.getBackendMonTraceLevel() + "\n");
      sb.append(" \tExceptionMaxCount = " + NDExceptionCaptureSettings.getMaxExceptionCount() + "\n");
      sb.append(" \tbciTraceLevel = " + NDSys.bciTraceLevel + "\n");
      sb.append(" \tenableJavaGCMonitor = " + NDMBeanMonitor.isEnableJavaGCMonitor() + "\n");
      sb.append(" \tformatIPResourceURL = " + NDSys.formatIPResourceURLCaptureMode + "\n");
      // Some keys, such as bciInstrSessionPct, enableDCHeartBeat and bciMaxServiceMethodsPerFP,
      // are written more than once within the report (here, earlier in this section, or in
      // dumpFPSettings), so a combined dump shows them in several places.
      sb.append(" \tbciInstrSessionPct = " +  NDSys.getBCIInstrumentSessionPct() + "\n");
      sb.append(" \tenableAutoDetectPlayEntryPoint = " + NDSys.enableAutoDetectPlayEntryPoint + "\n");
      sb.append(" \tenableDCHeartBeat = " +NDSys.getNdcBciDataConnectionHeartBeat() + "\n");
      // dumpThreadIdInSeqblob and the GC and JDBC flags come from NDSysEx, while the OTEL flag
      // comes from NDOtelStandardSetting, all as static members.
      sb.append(" \tdumpThreadIdInSeqblob = " +NDSysEx.dumpThreadIDInSeqBlob + "\n");
      sb.append(" \tbciMaxServiceMethodsPerFP = " +NDSys.getBciMaxServiceMethodsPerFP() + "\n");
      sb.append(" \tmergeFlowpathForThreadCalls = " + NDFlowpathGenerator.isMergeFlowpathForThreadCall() + "\n");
      sb.append(" \tenableGCMonitor = " + NDSysEx.isGcMonitoringEnable() + "\n");
      sb.append(" \tenableJdbcInterfaceCapturing = " + NDSysEx.isJdbcInterfaceCapturingEnabled + "\n");      
      sb.append(" \tenableOTELStandard = " + NDOtelStandardSetting.isOTELStandardEnabled + "\n");    
      sb.append(" \tenableDBQueryParamValues = " + NDSQLProcessor.dbQueryParamValue + "\n"); 
      // The whole five-part string is built before append is called, so if any of the five
      // exception-capture getters throws, none of these lines reach the buffer; lines after the
      // first have no tab and no " = " separator.
      sb.append(" \tinstrExceptions = " + NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() +
          "\n stackTraceCaptureMode " + NDSettings.ndExceptionCaptureSettings.getStackTraceCaptureMode() +
          "\n exceptionType " + NDSettings.ndExceptionCaptureSettings.getExceptionType() +
          "\n stackTraceMaxDepth " +  NDSettings.ndExceptionCaptureSettings.getStackTraceMaxDepth() +
          "\n exceptionCaptureTraceLevel " + NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() + "\n\n");
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpOtherBciKeywords() method", e);
    }
    return true;
  }

  /**
   * Works in two independent try blocks: the first covers flowpath counters, server flags and the
   * data channel reached through ndlistenerobj, and the second covers the channel reached through
   * NDSys.ndAutoSensorUsingStackTrace, so a failure in the first still lets the second run.
   */
  public static boolean dumpHeartBeatSettings(StringBuilder sb) {
    try {
      sb.append("Logging Heartbeat Info ------------>\n");
      // The flowpath counters and server flags come before any listener access, so they are
      // already in the buffer when a null ndlistenerobj makes the data-channel lines fail.
      sb.append(" \tFlowpathCount Status -> CompleteFlowpaths = " + NDSys.getCompleteFPCounts() + "\n");
      sb.append(" \tSlowVerySlowErrorFlowpaths = " + NDSys.getSlowVrySlowFPCounts() + "\n");
      sb.append(" \tForcedFlowpaths  = " + NDSys.getForcedFPCounts() + "\n");
      sb.append(" \tdoNotDiscardFlowpaths  = " + NDSys.getDoNotDiscardFPCounts() + "\n");
      sb.append(" \tdiscardedFlowpaths = " + NDSys.getDiscardedFPCounts() + "\n");
      // InstrumentationBusy and numberOfTestRunsTillNow are read as static fields of Server at the
      // moment of the dump.
      sb.append(" \tInstrumentationBusy Flag = " + Server.InstrumentationBusy + "\n");
      sb.append(" \tNumber of testruns till now = " + Server.numberOfTestRunsTillNow + "\n");
      // Both the Open and the Connected lines come from isConnected(), so they report the same
      // check made twice a moment apart.
      sb.append(" \tData Channel Status -> Open = " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().isConnected() + "\n");
      sb.append(" \tConnected = " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().isConnected() + "\n");
      // The Address text is whatever the collector channel's toString returns; this method adds no
      // formatting of its own.
      sb.append(" \tAddress = " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().toString() + "\n");
      // The dispatcher's toString supplies the Data Buffer description; this is the last line of
      // the first block, and an exception here loses only this line.
      sb.append(" \tData Buffer " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().toString() + "\n");
    } catch (Exception e) {
      // The message names the data connection even when the failure came from one of the counter
      // lines above it.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to get Data Connection status.", e);
    }

    try {
      // Repeats the Open, Connected, Address and buffer lines for the dispatcher owned by
      // ndAutoSensorUsingStackTrace; if that object or its dispatcher is null, none of these four
      // lines appear.
      sb.append(" \tAS Channel Status -> Open = " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().isConnected() + "\n");
      sb.append(" \tConnected = " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().isConnected() + "\n");
      sb.append(" \tAddress = " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().toString() + "\n");
      sb.append(" \tAS Data Buffer " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().toString() + "\n");
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dmpHeartbeatSettings", e);
    }
    // Returns true no matter which of the two blocks failed; the two different log messages show
    // which block it was.
    return true;
  }
}

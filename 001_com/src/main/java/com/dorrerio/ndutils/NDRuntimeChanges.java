/*
 * Applies configuration changes that arrive at runtime as one semicolon-separated string of
 * keyword=value pairs. handleRunTimeChangeCase clones the live AutoSensor settings into a staged
 * copy and raises NDSys's run-time progress flag while parsing. Parsing passes each pair through a
 * long chain of keyword matches, and most matches call a setter on another component at once.
 * Auto-instrumentation keywords and a few others write to both the live settings and the staged
 * copy, while most AutoSensor keywords write only to the copy. The caller then calls
 * applyASRunTimeChanges, which installs the copy and restarts the AutoSensor when the copy reports
 * a change, and may call applyAppLogRunTimeChanges to open the application-log connection. The
 * returned string is empty on success or carries an error message.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import com.dorrerio.ndutils.mbean.NDMBeanMonitor;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

/**
 * Each instance keeps the staged settings copy and the last error text between calls, so
 * handleRunTimeChangeCase and the apply methods must be called on the same instance, in that
 * order.
 */
public class NDRuntimeChanges {
  /**
   * Shared result slot. It is reset to an empty string at the start of each parse, written by
   * several branches and by handleDataDumpOptionsAtRunTime, and returned by
   * handleRunTimeChangeCase.
   */
  private String errorMessage = "";
  boolean errorFlag = true;
  /**
   * Staged copy of NDSettings.ndASSettings. It is null until handleRunTimeChangeCase runs, and
   * applyASRunTimeChanges sets it back to null when it finds no change.
   */
  NDASSettings ndASSetting = null;

  /**
   * Returns an empty string when every processed argument was accepted, otherwise an error text.
   * Each argument takes effect as soon as it is parsed, so settings applied before an error stay
   * in place.
   */
  public String handleRunTimeChangeCase(String clientMsg) {
    // A fresh clone is taken for every message, so anything staged by an earlier message that was
    // never applied is dropped here.
    ndASSetting = (NDASSettings) NDSettings.ndASSettings.clone();
    // The copy starts as unchanged; applyASRunTimeChanges installs it only if isChangeDone()
    // reports true afterwards.
    ndASSetting.setChangeDone(false);

    // The flag is cleared in the finally block, so it is lowered even when a branch lets an
    // exception escape, for example Long.parseLong on a non-numeric NDNFFlushInterval value.
    NDSys.setRunTimeUpgradationProgress(true);
    try {
      errorMessage = parseRunTimeArguments(clientMsg);
    } finally {
      NDSys.setRunTimeUpgradationProgress(false);
    }

    return errorMessage;
  }

  /**
   * Requires at least one semicolon. For example, "flushInterval=3000" on its own is rejected,
   * while "flushInterval=3000;" becomes a single argument because String.split drops the trailing
   * empty string.
   */
  private String parseRunTimeArguments(String clientMsg) {
    String[] allArguments = null;
    if (clientMsg.indexOf(";") != -1){
      allArguments = clientMsg.split(";");
      // Each piece between semicolons becomes one argument. An empty piece between two semicolons
      // splits into one part, fails the two-part test later and is skipped.
      errorMessage = parseAllFieldsAndSetInModelIfAllSuccess(allArguments);
    } else {
      // The field is overwritten so handleRunTimeChangeCase returns this text; apart from the
      // clone, nothing has been changed at this point.
      errorMessage = "Unable to Parse runtime arguments received in  modify message sent by NDCollector.";
    }

    return errorMessage;
  }

  /**
   * Each recognised argument is applied as soon as it is matched. A later failure returns early,
   * which keeps the earlier changes and leaves the remaining arguments unprocessed.
   */
  private String parseAllFieldsAndSetInModelIfAllSuccess(String[] allArguments) {
    String[] ArgumentAndValue = null;
    // Cleared so that a message that applies cleanly returns an empty string rather than the
    // previous call's error.
    errorMessage = "";

    for (int i = 0; i < allArguments.length; i++) {
      // Splitting on every "=" means a pair must contain exactly one. For example, "maxBTCount=50"
      // gives two parts and is processed. "NDNFLogPath=" gives one part and "x=a=b" gives three,
      // so both go to the trace branch at the end of the loop.
      ArgumentAndValue = allArguments[i].split("=");
      if (ArgumentAndValue != null && ArgumentAndValue.length == 2) {
        // The keyword is trimmed, but most branches below test the untrimmed allArguments[i] with
        // startsWith. An argument with a leading space therefore matches none of them, while the
        // exact-name checks on the trimmed keyword still succeed.
        String strKeyword = ArgumentAndValue[0].toString().trim();// this will be keyword
        String strKeywordValue = ArgumentAndValue[1].toString().trim();// this will be value
        // A new builder for each argument keeps one argument's rejection text from carrying into
        // the next check.
        StringBuilder errorAutoMessage = new StringBuilder();

        // Auto-instrumentation keywords are matched by exact name and write straight to the live
        // settings and to the staged clone.
        checkAndSetAIKeywords(strKeyword, strKeywordValue, errorAutoMessage);
        // a non-empty message means the auto-instrumentation keyword was rejected
        if (!"".equals(errorAutoMessage.toString().trim())) {
          // Returning the builder text here skips all remaining arguments and leaves the
          // errorMessage field unchanged.
          return errorAutoMessage.toString();
        }

        // Runs for every pair, including auto-instrumentation keywords already handled above.
        // Those match none of its names and none of the prefixes below, so they fall through with
        // no further effect.
        if (checkAndSetASKeywords(strKeyword, strKeywordValue)) {
          // already applied as an AutoSensor keyword
        } else if (allArguments[i].startsWith("instrLog4J") || allArguments[i].startsWith("AppLogTraceLevel")) {
          if (checkAndSetAppLogKeywords(strKeyword, strKeywordValue)) {
          }
        }
        else if (allArguments[i].startsWith("SQLTraceLevel")) {
          // From here on, branches match by prefix, so their order matters wherever one keyword
          // starts with another. A prefix that ends in "=" matches only the full keyword.
          NDSettings.ndSQLSettings.setSQLTraceLevel(strKeywordValue);
        } else if (allArguments[i].startsWith("groupedQueryThreshold")) {
          NDSettings.ndSQLSettings.setGroupedQueryThreshold(strKeywordValue);
        } else if (allArguments[i].startsWith("SQLPreparedQueryFilter")) {
          NDSettings.ndSQLSettings.setPreparedNegativeFilterList(strKeywordValue);
        }else if (allArguments[i].startsWith("enableForcedFPChain=")) {
          NDSys.parseForcedFPChainMode(strKeywordValue);
        } else if (allArguments[i].startsWith("enableFPTrace=")) {
          NDSys.parseFPTraceLevel(strKeywordValue);
        }

        else if (allArguments[i].startsWith("SQLNonPreparedQueryFilter")) {
          NDSettings.ndSQLSettings.setNonPreparedNegativeFilterList(strKeywordValue);
        } else if (allArguments[i].startsWith("DBIPName")) {
          NDSQLProcessor.setDBIPName(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableCaptureDataOutsideTxn")) {
          NDSysEx.setEnableCaptureDataOutsideTxn(strKeywordValue);
        } 

        else if (allArguments[i].startsWith("enableChildFPFilter")) {
          NDSysEx.setThresholdToDumpChildFp(strKeywordValue);
        } 


        else if (allArguments[i].startsWith("appLoggerType")) {
          NDSysEx.setLoggerType(strKeywordValue);
        }
        else if (strKeyword.equals("instrumentationLevelMethod")) {
          NDSysEx.setInstrumentationLevelMethod(strKeywordValue);
        }else if(allArguments[i].startsWith("sessionId"))
        {
          NDDynamicDiagnostics.setDdAISessionId(strKeywordValue);
        }

        // remove or retain request for auto-instrumented methods
        else if(allArguments[i].startsWith("removeAutoInstrumentations"))
        {
          NDSys.parseAndSetRemoveRetainChanges(strKeywordValue);
         }

        else if (allArguments[i].startsWith("enableFilterForJedisClient=")) {
        	NDNoSQLProcessor.setEnableFilterForJedisClient(strKeywordValue);
        } else if  (allArguments[i].startsWith("enableExecuteBatch")) {
          NDSys.parseAndSetExecuteBatchFlag(strKeywordValue);
        } else if (allArguments[i].startsWith("enableExceptionInSeqBlob")) {
          NDExceptionStats.setEnableExceptionInSeqBlob(strKeywordValue);
        }else if(allArguments[i].startsWith("captureErrorLogs"))
        {
          NDExceptionStats.setCaptureErrorLogs(strKeywordValue);
        } else if (allArguments[i].startsWith("enableMethodBreakDownTime")) {
          // A parse failure here stops the whole message with an error. In contrast, failures in
          // enableGCMonitoring below are discarded and processing continues.
          try {
            NDSys.parseEnableMethodBreakDownTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableMethodBreakDownTime argument.";
            return errorMessage;
          }
        }
        else if(allArguments[i].startsWith("maxExceptionMessageLength"))
        {
          NDExceptionStats.setMaxExceptionMessageLength(strKeywordValue);
        }
        else if(allArguments[i].startsWith("UnhandleExceptionStatusConf"))
        {
          NDSys.setUnhandleExceptionStatusConf(strKeywordValue);
        }
        
        else if (allArguments[i].startsWith("tDigestPercentileBT")) {
          NDTDigestPercentileBean.setBTPercentile(strKeywordValue);
        } 
        else if (allArguments[i].startsWith("tDigestPercentileIP")) {
          NDTDigestPercentileBean.setIPPercentile(strKeywordValue);
        } 
        else if (allArguments[i].startsWith("enableNDNFDataTransfer")) {
          NDSys.setEnableNDNFDataTransfer(strKeywordValue);
        } 

        else if (allArguments[i].startsWith("NDNFFlushInterval")) {
          // Long.parseLong has no guard here, so a non-numeric value throws out of the loop
          // instead of producing an error message.
          NDSys.setDataNDNFFlushInterval(Long.parseLong(strKeywordValue));
        } 

        else if (allArguments[i].startsWith("bciNDNFDataBufferSetting")) {
          NDSys.setNDNFDataBufferSetting(strKeywordValue);
        } 

        else if (allArguments[i].startsWith("NDNFLogPath")) {
          NDNFDataDispatcher.setLogPath(strKeywordValue);
        } 
        else if (allArguments[i].startsWith("enableJavaGCMonitor")) {
        	
          NDMBeanMonitor.setEnableJavaGCMonitor(strKeywordValue);
        } 
        
        else if (allArguments[i].startsWith("enableASTransactionHotspot")) {
        	// Written to both the live settings and the staged copy. The copy was cloned before
        	// this point, so if applyASRunTimeChanges later installs it, a value written only to
        	// the live object would be lost.
        	NDSettings.ndASSettings.setEnableTransactionHotspot(strKeywordValue);
        	ndASSetting.setEnableTransactionHotspot(strKeywordValue);
        }
        else if (allArguments[i].startsWith("maxThreadsforTransactionHostspot")) {
        	// Uses the same dual write as the hotspot flag, for the same reason.
        	NDSettings.ndASSettings.setMaxTransactionThreadsforHotspot(strKeywordValue);
        	ndASSetting.setMaxTransactionThreadsforHotspot(strKeywordValue);
        } 
        else if (allArguments[i].startsWith("ndMBeanMonTraceLevel")) {
          NDMBeanMonitor.setNdMBeanMonTraceLevel(strKeywordValue);
        } 
        
        else if (allArguments[i].startsWith("ndMessageProtocolTraceLevel")) {
            NDMessageHandler.setNdMessageProtcolTraceLevel(strKeywordValue);
          } 
        else if (allArguments[i].startsWith("enableCheckAdapter")) {
            NDSettings.ndBCISettings.setEnableCheckAdapter(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableFPCpuTime=")) {
        	NDSys.parseFlowpathCPUTimeMode(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableIPResourceURL=")) {
          NDSQLProcessor.parseAndSetProcessResourceUrl(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableErrorRedirectionPage=")) {
          NDSys.parseAndSetEnableErrorRedirectionPageValue(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableTransformThreadSubClass=")) {
        	NDSys.parseAndSetTransformThreadSubClass(strKeywordValue);
        }        
        else if(allArguments[i].startsWith("correlationIDHeader")) {
          NDSys.setCorrelationIdHeader(strKeywordValue);                   
        }
        
        else if (allArguments[i].startsWith("enableOptimizedInstrumentation")) {
          NDBCISettings.setEnableOptimizedInstrumentation(strKeywordValue);                   
        }
        else if (allArguments[i].startsWith("dumpThreadIdInSeqblob")) {
          NDSysEx.setThreadIDInSeqblob(strKeywordValue);                   
        }
        else if (allArguments[i].startsWith("enableMergeThreadCallouts=")) {
          NDSysEx.setEnableMergeThreadCallouts(strKeywordValue);                   
        }
        else if (allArguments[i].startsWith("enableBodyCapture=")) {
          ReqResBodyProcessor.setEnableBodyCapture(strKeywordValue);                   
        }
        
        else if (allArguments[i].startsWith("enableGCMonitoring=")) {

          // Any exception from this setter is discarded and the loop moves on, so a bad value
          // produces no error text.
          try{  
            NDSysEx.setEnableGcNotification(strKeywordValue);                   
          }
          catch(Exception e)
          {
            
          }
        }
        else if (allArguments[i].startsWith("enableThreadAutoDetection=")) {
        	
        	// As with enableGCMonitoring, failures here are swallowed and the next argument is
        	// processed.
        	try{  
              NDSysEx.setEnableAutoDetectionOfThread(strKeywordValue);                   
            }
            catch(Exception e)
            {
              
            }
        }
        else if (allArguments[i].startsWith("dumpDefaultCassandraQuery")) {
          NDSQLProcessor.parseAndSetDefaultCassandraQueryCapturing(strKeywordValue);                   
        }
        else if (allArguments[i].startsWith("enableAutoDetectPlayEntryPoint")) {
          // Set before parseAndSetAutoDetectPlayEntryPoint runs; nothing in this class resets it.
          NDSys.isruntimechangeforplay= true;
          NDSys.parseAndSetAutoDetectPlayEntryPoint(strKeywordValue);                   
        }
        else if (allArguments[i].startsWith("statusCodeAccessible")) {
          NDSys.setEnableAccessibilityForBTStatusCode(strKeywordValue);                   
        }
        else if (allArguments[i].startsWith("enableCaptureNetDelay")) {
          NDSys.setEnableCaptureNetDelay(strKeywordValue);
        }

        else if (allArguments[i].startsWith("enableDCHeartBeat")) {
          NDSys.setNdcBciDataConnectionHeartBeat(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableExceptionsWithSourceAndVars")) {
          try{
            // Exceptions are discarded here, and the same applies to enableExSrcTraceLevel below.
            NDSourceCodeManager.enableExceptionsWithSourceAndVars(strKeywordValue);
          }
          catch(Exception e)
          {
            
          }
        }   
        else if (allArguments[i].startsWith("enableExSrcTraceLevel")) {
          try{
            NDSourceCodeManager.enableExSrcTraceLevel(strKeywordValue);
          }
          catch(Exception e)
          {
            
          }
        }  
        else if (allArguments[i].startsWith("dumpSQLQuery")) {
          try{
            // Passes the untrimmed value from the split. For "dumpSQLQuery= 1", the string " 1"
            // keeps its space and matches neither "1" nor "0" in handleDumpSQLQueryAtRunTime.
            handleDumpSQLQueryAtRunTime(ArgumentAndValue[1].toString());
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for dumpSQLQuery argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("maxCharInSeqBlob")) {
          try {
            // A bad number is logged through logBCIError, and parsing continues without returning
            // an error.
            NDFlowpathGenerator.setMaxCharactersInSeqBlob(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "Server", "parsingKeywords", "Exception in setting maxCharInSeqBlob. Exception : " + e);
          }
        }
       
        else if (allArguments[i].startsWith("captureMethodForAllFP")) {
          NDSys.setCaptureMethodForAllFP(strKeywordValue);        
        }
        
        else if (allArguments[i].startsWith("maxResourceDetailMapSize")) {
          NDSys.setMaxResourceDetailMapSize(strKeywordValue);        
        }
        
        else if (allArguments[i].startsWith("maxAsyncDetailMapSize")) {
          // maxAsyncDetailMapSize and maxAsyncMapSize differ right after "maxAsync", so neither
          // prefix captures the other.
          NDSysEx.setmaxAsyncDetailMapSize(strKeywordValue);        
        }
        
        else if (allArguments[i].startsWith("maxAsyncMapSize")) {
          NDSys.setmaxAsyncMapSize(strKeywordValue);        
        }
        else if (allArguments[i].startsWith("mergeFlowpathForThreadCalls")) {
          NDFlowpathGenerator.setMergeFlowpathForThreadCall(strKeywordValue);        
        }
        
        else if (allArguments[i].startsWith("enableExecutorInterfaceCapturing")) {
          ThreadCallOutHandler.setExecutorKeywords(strKeywordValue, true);        
        }
        
        else if (allArguments[i].startsWith("maxQueryDetailMapSize")) {
          NDSQLProcessor.setMaxQueryDetailMapSize(strKeywordValue);        
        }
        
        else if (allArguments[i].startsWith("formatIPResourceURL")) {
          NDSys.parseFormatIPResourceURL(strKeywordValue);        
        }
         else if (allArguments[i].startsWith("dumpOnlyMethodExitInFP")) {
        	 NDSys.parseAndSetDumpOnlyMethodExitInFP(strKeywordValue);        
          }
        else if (allArguments[i].startsWith("captureJMXMbeanInfo")) {
            NDSys.setEnableMbeanInfo(strKeywordValue);        
        }
        else if (allArguments[i].startsWith("enableFPMethodStackTrace")) {
          NDSys.parseAndSetMethodCallStackTrace(strKeywordValue);        
          }
        //for JDBC interfaces
        else if(allArguments[i].startsWith("enableJdbcInterfaceCapturing"))
        {
          NDSysEx.parseAndSetEnableJdbcInterfaceCapturing(strKeywordValue);
        }

        //for JMS interfaces
        else if(allArguments[i].startsWith("enableJmsInterfaceCapturing"))
        {
          NDSysEx.parseAndSetEnableJmsInterfaceCapturing(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableReactorLibSupport")) {
          NDSysEx.parseAndSetEnableReactorLibSupport(strKeywordValue);        
        }
        else if(allArguments[i].startsWith("methodResponseTimeFilter"))
        {
          NDSys.parseAndSetMethodResponseTimeFilter(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableThreadCalloutDepth")) {
          // Handles enableThreadCalloutDepth here, ahead of the shorter enableThreadCallout branch
          // further down, which the same argument would also match.
          ThreadCallOutHandler.parseAndSetThreadCallOutDepth(strKeywordValue);        
        }
        else if (allArguments[i].startsWith("enableCloudantBackendMode")) {        
          try {
            NDSys.parseAndSetCloudantMode(strKeywordValue);        
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableCloudantBackendMode argument. value " + strKeywordValue;
            return errorMessage;
          }
        }
        else if(allArguments[i].startsWith("genNewMonRecord"))
        {
          try {
            // An Integer.parseInt failure or any exception from the setter becomes an error naming
            // genNewMonRecord and ends processing.
            NDAutoSensorUsingStackTrace.setMonitorEnabledForID(Integer.parseInt(strKeywordValue));        
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for genNewMonRecord argument. value " + strKeywordValue;
            return errorMessage;
          }
         
        }
        else if(allArguments[i].startsWith("ndFlowpathMasks"))
        {
          try
          {
            NDSys.handleFPMasksForFlowpathGen(true,strKeywordValue);
          }
          catch(Exception E)
          {
            errorMessage = "Unable to Parse the modify message for ndFlowpathMasks argument. value " + strKeywordValue;
            return errorMessage;
          }
         
        }
        
        else if (allArguments[i].startsWith("enableHeartBeatLog")) {
          try
          {
            NDSys.parseAndSetHeartBeatLogs(strKeywordValue);
          }
          catch(Exception E)
          {
            errorMessage = "Unable to Parse the modify message for enableHeartBitLog argument. value " + strKeywordValue;
            return errorMessage;
          }
          
        } else if (allArguments[i].startsWith("instrLevel")) {
          try {
            handleInstrLevelAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for instrLevel argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("logLevelOneFpMethod")) {
          try {
            handleStndaloneCase(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for logLevelOneFpMethod argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("entryMethodMaxDepth")) {
          try{
            NDSys.setEntryMethodMaxDepth(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for entryMethodMaxDepth argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("urlReqLogLevel")) {
          try {
            NDSys.setUrlReqLogLevel(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for urlReqLogLevel argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("bciUriLogLevel")) {
          try {
            NDSys.setBCIURILogLevel(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciUriLogLevel argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("bciUriMaxLength")) {
          try {
            NDSys.setBCIURIMaxLen(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciUriMaxLength argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("BCILoggingMode")) {
          try {
            NDBCISettings.setEnableConsoleLog(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for BCILoggingMode argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("bciTraceFileCount")) {
          try {
            NDSys.setBCITraceFileCount(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciTraceFileCount argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("bciInstrSessionPct")) {
          try {
            NDSys.setBCIInstrumentSessionPct(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciInstrSessionPct argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("interfaceTraceLevel")) {
          try {
            NDInterfaceProcessor.parseInterfaceInstrumentationTraceLevel(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for interfaceTraceLevel argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableBciDebug")) {
          try {
            NDSys.setBCITrace(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableBciDebug argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("enableDBQueryParamValues")) {
          try{
            NDSQLProcessor.setDBQueryParam(Integer.parseInt(strKeywordValue));
          } catch(Exception e) {
           errorMessage = "Unable to Parse the modify message for enableDBQueryParam argument.";
           return errorMessage;
         }
       } else if (allArguments[i].startsWith("enableWrappingThreadCallout")) {
          try {
            ThreadCallOutHandler.setUseWrapping(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableWrappingThreadCallout argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableNewThreadCallout")) {
          try {
            // Any integer other than 1, such as 0 or 2, disables the option; a non-integer returns
            // an error.
            NDSys.setEnableNewThreadCallout(Integer.parseInt(strKeywordValue) == 1);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableNewThreadCallout argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableTrxCtxRestore")) {
          try {
            // Uses the same rule as enableNewThreadCallout: only the integer 1 means true.
            NDSys.setEnableTrxCtxRestore(Integer.parseInt(strKeywordValue) == 1);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableTrxCtxRestore argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableBciError")) {
          try {
            NDSys.setEnableBCIErrorlog(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableBciError argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableJVMThreadMonitor")) {
          try {
            NDThreadMonitor.handleJVMThreadMonitoringAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableJVMThreadMonitor argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableThreadMonTraceLevel")) {
          try {
            NDThreadMonitor.setThreadMonitoringTraceLevel(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableThreadMonTraceLevel argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableBackendMonTrace")) {
          try {
            NDBackendMonitor.setBackendMonTraceLevel(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableBackendMonTrace argument.";
            return errorMessage;
          }
        } else if (allArguments[i].startsWith("enableThreadCallout")) {
          // Reached only for keys that start with enableThreadCallout but not
          // enableThreadCalloutDepth, because that key was taken earlier in the chain.
          try {
            ThreadCallOutHandler.setThreadCallOutParameters(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableBackendMonTrace argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("threadIdleTimeout")) {
          try {
            ThreadCallOutHandler.setThreadIdleTimeOut(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for threadIdleTimeout argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("bciTraceMaxSize")) {
          try {
            NDSys.setBCITraceFileSize(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciTraceMaxSize argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("dataDumpOptions")) {
          try {
            // Re-splits the same argument into the same parts and passes the untrimmed value. The
            // method's return value is ignored, but its write to the errorMessage field lasts
            // until the loop ends.
            ArgumentAndValue = allArguments[i].split("=");
            handleDataDumpOptionsAtRunTime(ArgumentAndValue[1].toString());
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for dataDumpOptions argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("socketBufferSize")) {
          try {
            handleSocketBufferSizeAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for socketBufferSize argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("numInstrProfile")) {
          try {
            Server.setRunTimeNumberOfInstrumentProfiles(Integer.parseInt(strKeywordValue));
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for numInstrProfile argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("flushInterval")) {
          try {
            // Values below 2000 are raised inside handleFlushIntervalAtRunTime; a non-numeric
            // value throws there and is reported here.
            handleFlushIntervalAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for flushInterval argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("enableCpuTime")) {
          try {
            NDSys.parseEnableCPUTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableCpuTime argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("instrMemMinSize")) {
          try {
            handleInstrMemMinSizeAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for instrMemMinSize argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("instrMem")) {
          try {
            handleInstrMemAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for instrMem argument.";
            return errorMessage;
          }
        } else if(allArguments[i].startsWith("FPMaxAllowedAgeInSec")) {
          try {
            handleFPMaxAllowedAgeInSecAtRunTime(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for FPMaxAllowedAgeInSec argument.";
            return errorMessage;
          }
        }
        
        else if(allArguments[i].startsWith("generateExceptionInMethod")) {
          try {
            NDSys.setGenerateException(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for generateExceptionInMethod argument.";
            return errorMessage;
          }
        }
        
        else if(allArguments[i].startsWith("putDelayInMethod")) {
          try {
            // A local builder separate from the field; an empty result means setDelayMethodKeyword
            // accepted the value.
            StringBuilder errorrMessage = new StringBuilder();
            AddDelay.setDelayMethodKeyword(strKeywordValue,errorrMessage);
            if("".equals(errorrMessage.toString().trim()))
            {
              // Has the same effect as leaving the chain, since nothing else in the loop body runs
              // for this argument.
              continue;
            }
            else
            {
              // A non-empty builder ends processing and is returned as the error.
              return errorrMessage.toString();
            }
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for putDelayInMethod argument.";
            return errorMessage;
          }
        }
        
        else if(allArguments[i].startsWith("enableAddingHdrForEndeca")){
          try{
            NDSys.enableHdrSettingForEndeca(strKeywordValue);
          }
          catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableAddingHdrForEndeca argument.";
            return errorMessage;
          }
        }
        
        else if (allArguments[i].startsWith("bciMaxNonServiceMethodsPerFP")){
          try{
            NDSys.setBciMaxNonServiceMethodsPerFP(Integer.parseInt(strKeywordValue));
          }
          catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciMaxNonServiceMethodsPerFP argument.";
            return errorMessage;
          }
        }
        else if (allArguments[i].startsWith("bciMaxServiceMethodsPerFP")){
          try{
            NDSys.setBciMaxServiceMethodsPerFP(Integer.parseInt(strKeywordValue));
          }
          catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for bciMaxServiceMethodsPerFP argument.";
            return errorMessage;
          }
        }
        else if (allArguments[i].startsWith("enableBciPctLeakyBucket")){
          try{
            BCILeakyBucket.parseBCILeakyBucketKeyword(strKeywordValue);
          }
          catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for enableBciPctLeakyBucket argument.";
            return errorMessage;
          }
        }
        else if (allArguments[i].startsWith("enableBTMonitor=")){
          // Because these prefixes end in "=", enableBTMonitor cannot also match
          // enableBTMonitorTrace= or enableBTMonitorError=.
          NDBTMonitor.parseBTMonitorKeyword(strKeywordValue);
        }
        else if (allArguments[i].startsWith("BTAggDataArraySize=")){
          NDBTMonitor.parseBTAggDataArraySize(strKeywordValue);
        }
 
        else if (allArguments[i].startsWith("enableBTMonitorTrace=")){
          NDBTMonitor.parseBTMonitorTraceLevel(strKeywordValue);
        }

        else if (allArguments[i].startsWith("enableBTMonitorError=")){
          NDBTMonitor.parseBTMonitorErrorLevel(strKeywordValue);
        }
        else if (allArguments[i].startsWith("maxBTCount=")){
          NDBTMonitor.parseMaxBTCount(strKeywordValue);
        }
        else if (allArguments[i].startsWith("maxIPCount=")){
          NDBackendMonitor.parseMaxIPCount(strKeywordValue);
        }
        else if (allArguments[i].startsWith("ExceptionMaxCount=")){
          NDExceptionCaptureSettings.parseMaxExceptionCount(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableNVInjectingTag=")){
          NDNVTagInjectProcessor.parseAndSetNVInjectingTagConfiguration(strKeywordValue);
        }
        else if (allArguments[i].startsWith("doNotDiscardFlowPaths=")){
          NDBTMonitor.parseDoNotDiscardVal(strKeywordValue);
        }
        else if (allArguments[i].startsWith("backendErrorDetectionMode=")){
          NDSys.parseAndSetBackendErrorDetectionMode(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableIPStatusCode=")){
          NDSys.parseAndSetStatusCodeErrorDetectionMode(strKeywordValue);
        }

        else if (allArguments[i].startsWith("addObjectInQueryForCloudant=")){
          NDSys.parseAndSetAddObjectInQueryForCloudant(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableUpdateLogMsgForNF=")){
          NDAppLogHandler.setEnableUpdateLogsForNF(strKeywordValue);
        }
        else if(allArguments[i].startsWith("BTRuleOverridePolicy=")){
         NDMethodDataBT.setBtRuleOverriedPolicy(strKeywordValue);
        }
        else if (allArguments[i].startsWith("threadDumpFormat=")){
          NDSys.parseAndSetThreadDumpFormatValue(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableWaitSyncQueueTime=")){
          NDSys.setEnableWaitSyncQueueTime(strKeywordValue);
        }
         
        else if (allArguments[i].startsWith("bciLogSleepInterval=")){
          try {
            NDSys.setBCILogSleepInterval(strKeywordValue);
          } catch (Exception e) {
            errorMessage = "Unable to Parse the modify message for  argument.";
            return errorMessage;
          }
        }
        else if (allArguments[i].startsWith("enableCaptureSocketStackTrace=")){
          NDSysEx.setEnableSocketStackTrace(strKeywordValue);
        }
        else if (allArguments[i].startsWith("threadCalloutDepth=")){
          NDSysEx.setThreadCalloutThresholdDDepth(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableMDCLogMsgForNF=")){
          NDAppLogHandler.setEnableMDCLogMsgForNF(strKeywordValue);
        }
        
        else if (allArguments[i].startsWith("enableUpdateContextInJMS=")){
          NDSysEx.setEnableUpdateContextInJMS(strKeywordValue); 
        }
        
        else if (allArguments[i].startsWith("enableNetHavoc=")){	
        	NDNetHavocMonitor.setEnableNetHavoc(strKeywordValue);
        }
        else if(allArguments[i].startsWith("enableHavocLogs=")){
        	// Integer.parseInt has no guard here, so a non-numeric value throws out through
        	// handleRunTimeChangeCase.
        	NDNetHavocRequestBean.setEnableHavocLogs(Integer.parseInt(strKeywordValue));	
        }else if(allArguments[i].startsWith("enableOTELStandard=")) {
        	NDOtelStandardSetting.setEnableOTELStandardIntegration(strKeywordValue);
        }
        else if (allArguments[i].startsWith("enableTagsSupport=")){
           NDTransactionTagsManager.setEnableTagsSupport(strKeywordValue);	
        }
        else if (allArguments[i].startsWith("enableTracePointMonitor=")){
        	TracePointProcessor.setEnableTracePointSupport(strKeywordValue);
         }
        
       } else if (NDSys.bciTraceLevel > 1) {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring Argument as it is not in proper foramt. Argument = " + allArguments[i]);
      }
    }
    // Returns the field, which holds the last message set during this call, or an empty string
    // when none was set.
    return errorMessage;
  }

 

  /**
   * Forwards the raw string; this method does no parsing.
   */
  private void handleInstrMemAtRunTime(String value) {
    NDSys.setInstrMem(value);
  }

  private void handleFPMaxAllowedAgeInSecAtRunTime(String value) {
    // Integer.parseInt throws NumberFormatException on a non-numeric value, and the caller turns
    // it into the FPMaxAllowedAgeInSec error. The parsed number is passed on as parsed.
    NDSys.setFPMaxAllowedAgeInMS(Integer.parseInt(value));
  }

  private void handleInstrMemMinSizeAtRunTime(String value) {
    NDSys.setInstrMemMinSize(value);
  }
  
  /**
   * Comparison is case-insensitive, so "SOCKET" and "socket" both select socket output. For
   * example, "disk" sets the field to the invalid-dumpOption text. The caller does not return
   * early, so the remaining arguments are still applied and that text becomes the final result.
   */
  private String handleDataDumpOptionsAtRunTime(String value)
  {
    // Clears the shared field. During a parse, any earlier error would already have returned, so
    // the field is empty at this point anyway.
    errorMessage = "";
    if("socket".equalsIgnoreCase(value))
    {
      // Socket mode pairs setDumpOptions(false, true) with the file-system flag off and the socket
      // flag on; the file branch sets all three the other way.
      NDSys.setDumpOptions(false, true);

      NDSys.setFileSystemFlag(false);
      NDSys.setDumpOnSocketFlag(true);

    }
    else if("file".equalsIgnoreCase(value))
    {
      NDSys.setDumpOptions(true, false);
      NDSys.setFileSystemFlag(true);
      NDSys.setDumpOnSocketFlag(false);

    }
    else
    {
      errorMessage = "Invalid dumpOption found at runtime from NDCollector";
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager", "isMethodForMonitoring", "Invalid dumpOption found at runtime from NDCollector.");
    }
    
    return errorMessage;
  }

  private void handleSocketBufferSizeAtRunTime(String value) {
    NDSys.setBufferSize(value);
  }

  /**
   * For example, "500" sets both FlushBufferOutStream and NDSys to "2000", while "3000" passes
   * through as the original string. The two setters always receive the same value.
   */
  private void handleFlushIntervalAtRunTime(String value){

    // the flush interval is never set below 2000
    if (Integer.parseInt(value)<2000) {
      FlushBufferOutStream.setFlushInterval("2000");
    NDSys.setDataFlushInterval("2000");
    }
    else
    {
      FlushBufferOutStream.setFlushInterval(value);
      NDSys.setDataFlushInterval(value);
    }
    
  }
  
  private void handleStndaloneCase(String strKeywordValue){
    // Parses as an int; a non-numeric value is reported by the caller as the logLevelOneFpMethod
    // error.
    NDSys.setLogLevelOneFpMethod(Integer.parseInt(strKeywordValue));
  }

  /**
   * setDumpSQLQuery receives every value, but DumpSQLAtRunTimeFlag changes only for exactly "1" or
   * "0". Any other text, such as "2", leaves the flag as it was.
   */
  private void handleDumpSQLQueryAtRunTime(String value) {
    NDSys.setDumpSQLQuery(value);

    if("1".equals(value))
    {
            NDSys.DumpSQLAtRunTimeFlag=true;
    }
    else if("0".equals(value))
    {
            NDSys.DumpSQLAtRunTimeFlag=false;
    }
  }

  private void handleInstrLevelAtRunTime(String value) {
    NDSys.setInstrLevel(value);
  }

 /**
  * Applies only the exact keyword AppLogTraceLevel to NDSettings.ndGLCS. Any other keyword routed
  * here, such as an instrLog4J argument, returns false without a change.
  */
 private boolean checkAndSetAppLogKeywords(String strKeyword, String strKeywordValue) {
    if(strKeyword.equals("AppLogTraceLevel")) {
      NDSettings.ndGLCS.setAppLogTraceLevel(strKeywordValue);
      return true;
    } 
    return false;
  }

  /**
   * Matches auto-instrumentation keywords by exact name and writes to the live settings and the
   * staged clone. Only
   * enableAutoInstrSession can report rejection, through the builder; an unmatched keyword leaves
   * the builder empty.
   */
  private String checkAndSetAIKeywords(String strKeyword, String strKeywordValue, StringBuilder errorMessage) {
    // The live settings are handled first so that, for enableAutoInstrSession, the second pass can
    // copy the state the live object reached. Every other keyword is set the same way on both
    // objects.
    for (NDASSettings settings : new NDASSettings[] {NDSettings.ndASSettings, ndASSetting}) {
    if(strKeyword.equals("autoInstrSessionDuration"))
      settings.setAutoInstrSessionInterval(strKeywordValue);
    else if(strKeyword.equals("enableAutoInstrSession"))
    {
      // The session is switched once, on the live settings; the clone takes the resulting state.
      if(settings == ndASSetting)
      {
        // The clone was taken before the switch. Without these copies it would carry the old
        // session state into applyASRunTimeChanges and replace the switched live object with it.
        ndASSetting.isDebugSessionMode = NDSettings.ndASSettings.isDebugSessionMode;
        ndASSetting.aiStatus = NDSettings.ndASSettings.aiStatus;
        ndASSetting.isRemoveAutoInstrMethods = NDSettings.ndASSettings.isRemoveAutoInstrMethods;
        ndASSetting.setAutoInstrSessionName(NDSettings.ndASSettings.getAutoInstrSessionName());
        ndASSetting.setAutoInstrStartTime(NDSettings.ndASSettings.getAutoInstrStartTime());
        ndASSetting.setAutoInstrTotalDuration(NDSettings.ndASSettings.getAutoInstrTotalDuration());
      }
      else
        settings.setDebugSessionMode(strKeywordValue, errorMessage);

      // Checked after each pass. A rejection in the live pass returns before the copy is touched,
      // so the copy keeps its session state from before the message.
      if(!"".equals(errorMessage.toString().trim()))
      {
        return errorMessage.toString();
      }
    }
    else if(strKeyword.equals("autoInstrClassWeight"))
      settings.setClassWeight(strKeywordValue);
    else if(strKeyword.equals("autoInstrRetainChanges"))
      settings.setRemoveAutoInstrMethods(strKeywordValue);
    else if(strKeyword.equals("minStackDepthAutoInstrSession"))
      settings.setMinAutoInstrStackDepth(strKeywordValue);
    else if(strKeyword.equals("autoInstrSampleThreshold"))
      settings.setAutoInstrSampleInterval(strKeywordValue);
    else if(strKeyword.equals("autoInstrPct"))
      settings.setAutoInstrPct(strKeywordValue);
    else if(strKeyword.equals("autoUnInstrPct"))
      settings.setAutoDeInstrPct(strKeywordValue);
    else if(strKeyword.equals("autoInstrMapSize"))
      settings.setAutoInstrMapSize(strKeywordValue);
    else if(strKeyword.equals("autoInstrDurationThreshold"))
      settings.setAutoInstrDurationThreshold(strKeywordValue);
    else if(strKeyword.equals("autoInstrMethodLevel"))
      settings.setAutoMethodInstrLevel(strKeywordValue);
    }

    // The returned string equals the builder text; the caller ignores it and reads the builder
    // directly.
    return (errorMessage.toString());
  }
  
  /**
   * Returns true when the keyword is one of the AutoSensor names, so the caller skips its prefix
   * chain. Most names write only to the staged copy and take effect when applyASRunTimeChanges
   * installs it. ASTraceLevel, enableJMXSecureConnection and ASMaxRestartInterval also or instead
   * act immediately.
   */
  private boolean checkAndSetASKeywords(String strKeyword, String strKeywordValue) {
    if(strKeyword.equals("ASReportInterval"))
      ndASSetting.setThreadReportInterval(strKeywordValue);
     else if(strKeyword.equals("ASSampleInterval"))
      ndASSetting.setThreadSampleInterval(strKeywordValue);
    else if(strKeyword.equals("maxStackSizeDiff"))
      ndASSetting.setMaxStackSizeDiff(strKeywordValue);
    else if(strKeyword.equals("ASThresholdMatchCount"))
      ndASSetting.setThresholdMatchCount(strKeywordValue);
    else if(strKeyword.equals("ASReportDumpMode"))
      ndASSetting.setThreadReportDumpMode(strKeywordValue);    
    else if(strKeyword.equals("ASStackComparingDepth"))
      ndASSetting.setThreadStackCompareDepth(strKeywordValue);     
    else if(strKeyword.equals("ASStackCompareOption"))
      ndASSetting.setThreadStackCompareOption(strKeywordValue);       
     else if(strKeyword.equals("ASStateReport"))
      ndASSetting.setThreadStateReport(strKeywordValue);
    else if(strKeyword.equals("ASMethodHotspots"))
      ndASSetting.setMethodHotspotEnabled(strKeywordValue);
    else if (strKeyword.equals("ASTraceLevel")){
      ndASSetting.setAutoSensorTraceLevel(strKeywordValue);
      // also apply the trace level to the active settings right away
      NDSettings.ndASSettings.setAutoSensorTraceLevel(strKeywordValue);
      
    }
    else if(strKeyword.equals("enableJMXSecureConnection"))
    {
      // Unlike the other AutoSensor keywords, this one changes the live settings at once and
      // rebuilds the JMX connection during parsing, before applyASRunTimeChanges is called.
      NDSettings.ndASSettings.setJMXSecureConnectionParameter(strKeywordValue);
      // A new NDListener is built just for createMBeanServer. The secure flag is read after
      // setJMXSecureConnectionParameter has run.
      NDListener listner = new NDListener();
      boolean enableSecureJmxConnection = NDSettings.ndASSettings.enableSecureJMXConnection;
      NDMonitorManager  ndMonitorManager = NDMonitorManager.getInstance();
      // URL, user and password are set on the singleton before createMBeanServer is called.
      ndMonitorManager.setJmxUrl(NDSettings.ndASSettings.getJmxUrl());
      ndMonitorManager.setJmxUser(NDSettings.ndASSettings.getJmxUser());
      ndMonitorManager.setJmxPassword(NDSettings.ndASSettings.getJmxPassword());
      ndMonitorManager.createMBeanServer(enableSecureJmxConnection, listner,true);
      // the MBean server was recreated, so update the global reference
      NDSys.ndAutoSensorUsingStackTrace.ndMonitorManager = ndMonitorManager;
      // Both references logged here are the same object after the assignment above.
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Runtime changes for changing NDMonitorManager , Global Server object:" + NDSys.ndAutoSensorUsingStackTrace.ndMonitorManager.getServer() + "Server Object in NDMonitorManager : " + ndMonitorManager.getServer());
      }
    }
    else if(strKeyword.equals("ASMaxRestartInterval"))
      NDSys.setWaitTimeInSecs(strKeywordValue);
    else if(strKeyword.equals("ASDepthFilter"))
      ndASSetting.setThreadFilteringStackDepth(strKeywordValue);
    else if(strKeyword.equals("ASNegativeThreadFilter"))
      ndASSetting.setASNegativeThreadFilter(strKeywordValue);
    else if(strKeyword.equals("ASPositiveThreadFilters"))
      ndASSetting.setASPositiveThreadFilters(strKeywordValue);
    else if(strKeyword.equals("ASEnableFPSummaryReport"))
      ndASSetting.setASEnableFPInSummaryReport(strKeywordValue);
    else if(strKeyword.equals("ASDoNotFilterBlocked"))
      ndASSetting.setASDoNotFilterBlocked(strKeywordValue);
    else if(strKeyword.equals("ASDataBufferMaxCount"))
      ndASSetting.setMaxBuffer(strKeywordValue);
    else if(strKeyword.equals("ASDataBufferMinCount"))
      ndASSetting.setASMinBuffers(strKeywordValue);
    else if(strKeyword.equals("ASDataBufferSize"))
      ndASSetting.setDataBufferSize(strKeywordValue);
    else if(strKeyword.equals("ASResumeDataBuffFreePct"))
      ndASSetting.setASResumeDataBuffFreePct(strKeywordValue);
    else if(strKeyword.equals("ASAllocateDataBuffOnFailure"))
      ndASSetting.setASAllocDataBuffOnFailure(strKeywordValue);
    else if(strKeyword.equals("ASReportBufferMaxSize"))
      ndASSetting.setReportBufferMaxSize(strKeywordValue);

    else          
      return false;
    // Reached only for a matched keyword; the final else returns false.
    return true;
  }
  
  /**
   * Must follow handleRunTimeChangeCase on the same instance, because ndASSetting is null before
   * that and after an earlier no-change call here.
   */
  public void applyASRunTimeChanges()
  {
    if(ndASSetting.isChangeDone())
    {
      // Validation happens before anything stops. The old live object is cleared only after
      // stopAutoSensor, and checkAndStartAutoSensor runs once NDSettings.ndASSettings points at
      // the copy.
      ndASSetting.validate();
      
      NDSys.stopAutoSensor();
      
      NDSettings.ndASSettings.clear();
            
      // From here, the field and NDSettings.ndASSettings are the same object, so the next
      // handleRunTimeChangeCase clones this instance.
      NDSettings.ndASSettings=ndASSetting;
      
      // Reset on the installed object so it no longer reports a pending change.
      NDSettings.ndASSettings.setChangeDone(false);
                 
      NDSys.checkAndStartAutoSensor();
      // Dynamic diagnostics start only after the AutoSensor start check has run against the new
      // settings.
      NDSys.checkAndStartDynamicDiagnostics();
    }
    else
    {
      // With no change, the copy is cleared and dropped. The live settings stay in place,
      // including any direct writes made to them during parsing.
      ndASSetting.clear();
      ndASSetting = null;   
    }           
  }
  
  /**
   * Opens the application-log connection only when NDSys.appLogCon is false and ndGLCS reports
   * logging enabled; otherwise it does nothing.
   */
  public void applyAppLogRunTimeChanges(NDSys ndsys)
  {
    if(!NDSys.appLogCon && NDSettings.ndGLCS.isLoggingEnabled())
    {
       ndsys.checkAndStartAppLogConnection();
    }
  }  
}

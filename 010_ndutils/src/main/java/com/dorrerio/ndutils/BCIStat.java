/*
 * Builds a plain-text diagnostic report of the agent's current settings and runtime status by
 * reading static getters and fields across many classes and appending labelled lines to a
 * StringBuilder the caller supplies. Each public method covers one area: AS, basic status, BT, FP,
 * SQL, the entry-point maps, other keywords and heartbeat. They share no state except the static
 * listener reference, so they can be called in any order against the same builder to form one
 * report. Failures are never thrown to the caller: each method catches any exception, logs it
 * through NDListener.logBCIError under the current test-run id, and still returns true.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.util.Map;

public class BCIStat
{
	/**
	 * Listener whose system object leads to the data dispatcher and its collector channel; only
	 * dumpHeartBeatSettings reads it, and it must be assigned before that call. If it is still
	 * null, the data-channel lines are skipped with a logged error instead of failing.
	 */
	static public NDListener ndlistenerobj;

	// This method dumps AS settings
	static public boolean dumpASSettings (StringBuilder sb)
	{
		// A single try covers the whole section, so an exception from any getter stops the section
		// at that point. The header and the lines already appended stay in the builder, and no
		// closing blank line is written.
		try
		{
			sb.append ("Logging AS Related Settings ---------------->\n");
			// Values are read at the moment of the call, so the report is a snapshot of the
			// settings and later changes are not reflected.
			sb.append(" 	ASSampleInterval  = " + NDSettings.ndASSettings.getThreadSampleInterval() + "\n");
			sb.append(" 	ASThresholdMatchCount = " + NDSettings.ndASSettings.getThresholdMatchCount() + "\n");
			sb.append(" 	ASReportInterval = " + NDSettings.ndASSettings.getThreadReportInterval() + "\n");
			sb.append(" 	ASReportDumpMode = " + NDSettings.ndASSettings.getThreadReportDumpMode() + "\n");
			sb.append(" 	ASStateReport = " + NDSettings.ndASSettings.getThreadStateReport() + "\n");
			sb.append(" 	ASStackComparingDepth = " + NDSettings.ndASSettings.getThreadStackCompareDepth() + "\n");
			sb.append(" 	ASStackCompareOption = " + NDSettings.ndASSettings.getThreadStackCompareOption() + "\n");
			sb.append(" 	ASDoNotFilterBlocked = " + NDSettings.ndASSettings.isASDoNotFilterBlocked() + "\n");
			sb.append(" 	ASPositiveThreadFilters = " + NDSettings.ndASSettings.isASPositiveThreadFilters() + "\n");
			sb.append(" 	ASNegativeThreadFilter = " + NDSettings.ndASSettings.isASNegativeThreadFilter() + "\n");
			sb.append(" 	ASDepthFilter = " + NDSettings.ndASSettings.getThreadFilteringStackDepth() + "\n");
			sb.append(" 	ASTraceLevel = " + NDSettings.ndASSettings.getThreadFilteringStackDepth() + "\n");
			sb.append(" 	ASDataBufferSize = " + NDSettings.ndASSettings.getDataBufferSize() + "\n");
			sb.append(" 	ASDataBufferMaxCount = " + NDSettings.ndASSettings.getMaxBuffer() + "\n");
			// These fields are read straight from the nioSettings object rather than through
			// getters, so a null nioSettings raises NullPointerException here, and the catch below
			// logs it.
			sb.append(" 	ASDataBufferMinCount = " + NDSettings.ndASSettings.nioSettings.minBuffers + "\n");			
			sb.append(" 	ASEnableFPSummaryReport = " + NDSettings.ndASSettings.isASEnableFPInSummaryReport() + "\n");
			sb.append(" 	ASResumeDataBuffFreePct = " + NDSettings.ndASSettings.nioSettings.resumeBuffFreePct + "\n");
			sb.append(" 	ASAllocateDataBuffOnFailure " + NDSettings.ndASSettings.nioSettings.allocAfterFailure + "\n");
			sb.append(" 	ASReportBufferMaxSize = " + NDSettings.ndASSettings.nioSettings.reportBufferMaxSize + "\n\n");
		}
		catch (Exception e)
		{
			// Logged with empty second and third arguments and the captured exception; the method
			// then falls through to return true, so callers cannot tell a partial section from a
			// complete one.
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpASSettings() method.", e);
		}
		// Always true whether or not the section completed, so the return value carries no status.
		return true;
	}

	// This method dumps BCI Status in the log
	static public boolean logBCIStatus (StringBuilder sb)
	{
		try
		{
			sb.append("Logging Basic Status of BCI --------->\n");
			sb.append(" 	CurrTestRun = " + NDSys.getCurrentTestRun() + "\n");
			// substring(16) drops the first 16 characters of the control connection request
			// message, so a 20-character message prints only its last 4. A message shorter than 16
			// characters throws StringIndexOutOfBoundsException, and a null message throws
			// NullPointerException; both are caught below and the AgentInfo line is left out.
			sb.append(" 	AgentInfo = " + NDSettings.ndBCISettings.getControlConnectionReqMessage().substring(16) + "\n\n");
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call logBCIStatus() method.", e);
		}
		return true;
	}

	// This method logs BT settings
	static public boolean dumpBTSettings (StringBuilder sb)
	{
		try
		{
			sb.append("Logging BT Settings --->\n");
			sb.append(" 	enableBTMonitor is = " + NDBTMonitor.isBTMonitorOn() + "\n");
			sb.append(" 	BTAggDataArraySize is = " + NDBTMonitor.getAggDataArraySize() + "\n");
			sb.append(" 	enableBTMonitorTrace is = " + NDBTMonitor.getBtMonitorTraceLevel() + "\n");
			sb.append(" 	maxBTCount is = " + NDBTMonitor.getAggDataArraySize() + "\n");
			sb.append(" 	maxIPCount is = " + NDBackendMonitor.getMaxIPCount() + "\n");
			sb.append(" 	enableBackendMonitor is = " + NDBackendManager.isBackendMonitorEnabled() + "\n");
			sb.append(" 	ndMonitorInterval is = " + NDMethodMonitor.getNDMonitorInterval() + "\n");
			sb.append(" 	ndMethodMonTraceLevel is = " + NDMethodMonitor.getMethodMonTraceLevel() + "\n\n");
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpBTSettings() method.", e);
		}
		return true;
	}

	// This method logs FP Settings
	static public boolean dumpFPSettings (StringBuilder sb)
	{
		try
		{
			// Header and values are appended inside the try, so even a null builder is caught and
			// logged here instead of reaching the caller.
			sb.append("Logging FP Settings ---------->\n");
			sb.append(" 	enableFPTrace = " + NDSys.getFpTraceLevel() + "\n");
			sb.append(" 	enableCpuTime = " + NDSys.enableCpuTime + "\n");
			sb.append(" 	enableForcedFPChain = " + NDSys.enableForcedFlowpathChainMode + "\n");
			sb.append(" 	doNotDiscardFlowPaths is = " + NDBTMonitor.isNotToDisacrdAnyTransaction() + "\n");
			sb.append(" 	FPMaxAllowedAgeInSec = " + NDSys.getFPMaxAllowedAgeInMS() + "\n");
			sb.append(" 	correlationIDHeader = " + NDSys.getCorrelationIdHeader() + "\n");
			sb.append(" 	enableDCHeartBeat = " + NDSys.getNdcBciDataConnectionHeartBeat() + "\n");
			sb.append(" 	maxCharInSeqBlob = " + NDFlowpathGenerator.getMaxCharactersInSeqBlob () + "\n");
			sb.append(" 	fpVersionID = " + Server.fpgVID + "\n");
			sb.append(" 	bciMaxServiceMethodsPerFP = " + NDSys.getBciMaxServiceMethodsPerFP() + "\n");
			sb.append(" 	bciMaxNonServiceMethodsPerFP = " + NDSys.getBciMaxNonServiceMethodsPerFP() + "\n");
			sb.append(" 	logLevelOneFpMethod = " + NDSys.isLogLevelOneFpMethod() + "\n");
			sb.append(" 	entryMethodMaxDepth = " + NDSys.getEntryMethodMaxDepth() + "\n\n");
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpFPSettings() method.", e);
		}
		return true;
	}

	// This method logs SQL Settings
	static public boolean dumpSQLSettings (StringBuilder sb)
	{
		try
		{
			sb.append("Logging Sql Settings ---------=\n");
			sb.append(" 	tSQLTraceLevel = " + NDSettings.ndSQLSettings.getSqlTraceLevel() + "\n");
			sb.append(" 	DBIPName = " + NDSQLProcessor.getDBIPName() + "\n");
			sb.append(" 	dumpSQLQuery = " + NDSys.getDumpSqlQuery() + "\n\n");
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpSQLSettings() method.", e);
		}
		return true;
	}

	// This method dumps entry points file
	static public boolean dumpEntryPointsFile (StringBuilder sb)
	{
		// This header is appended outside any try, so a null builder throws to the caller here,
		// unlike in the other dump methods.
		sb.append("Logging EntryPoints File ------------->\n");
		// Log ClassEntryMap
		try
		{
			// Each map has its own try block, so an exception while printing one map only abandons
			// that map, and the maps after it are still written. A map that is empty gets no
			// sub-header at all.
			if(!NDClassTypeConfig.ClassEntryMap.isEmpty())
			{
				sb.append("\nName and Type of Class Entry -->\n ");
				// Entries print in the map's own iteration order as "key | value", one per line.
				// Values are joined by string concatenation, so each value's toString text
				// appears.
				for(Map.Entry<String, Object>entry:NDClassTypeConfig.ClassEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}
			}
		}
		catch (Exception e)
		{
			// Only this map's remaining entries are lost. Lines already appended for it stay in
			// the builder, and the method goes on to MethodEntryMap.
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "ClassEntryMap contain NULL values", e);
		}
		// Log Method Entry Map 
		try
		{
			if(!NDClassTypeConfig.MethodEntryMap.isEmpty())
			{
				sb.append(" \nName and Type of Method Entry -->\n\n");
				for(Map.Entry<String,Object> entry: NDClassTypeConfig.MethodEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}				
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "MethodEntryMap contain NULL values", e);
		}
		// Log DBClassEntryMap
		try
		{
			if(!NDClassTypeConfig.DBClassEntryMap.isEmpty())
			{
				sb.append(" \nName and Type of DBClass Entry -->\n\n");
				for(Map.Entry<String, Object> entry:NDClassTypeConfig.DBClassEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "DBClassEntryMap contain NULL values", e);
		}
		// Log DBInterfaceMap
		try
		{
			if(!NDClassTypeConfig.DBInterfaceMap.isEmpty())
			{
				sb.append(" \nName and Type of DBInterface Entry -->\n\n");
				for(Map.Entry<String, Object> entry : NDClassTypeConfig.DBInterfaceMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "DBInterfaceEntryMap contain NULL values", e);
		}
		// Log ExceptionClassEntryMap
		try
		{
			if(!NDClassTypeConfig.ExceptionClassEntryMap.isEmpty())
			{
				sb.append(" \nName and Type of Exception Class Entry -->\n\n");
				for(Map.Entry<String, Object> entry: NDClassTypeConfig.ExceptionClassEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}				
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "ExceptionClassEntryMap contain NULL values", e);
		}
		// Log ExceptionMethodEntryMap
		try
		{
			if(!NDClassTypeConfig.ExceptionMethodEntryMap.isEmpty())
			{
				sb.append("\nName and Type of Exception Method Entry -->\n\n");
				for(Map.Entry<String,Object> entry: NDClassTypeConfig.ExceptionMethodEntryMap.entrySet())
				{
					// This map's entries use a space, tab and space as their prefix, while the
					// other maps use a single tab.
					sb.append(" 	 " + entry.getKey() + " | " + entry.getValue() + "\n");
				}
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "ExceptionMethodEntryMap contain NULL values", e);
		}
		// Log LogClassEntryMap
		try
		{
			if(!NDClassTypeConfig.LogClassEntryMap.isEmpty())
			{
				sb.append("\nName and Type of Log Class Entry -->\n\n");
				for(Map.Entry<String,Object> entry: NDClassTypeConfig.LogClassEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}					
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "LogClassEntryMap contain NULL values", e);
		}
		// Log LogMethodEntryMap 
		try
		{
			if(!NDClassTypeConfig.LogMethodEntryMap.isEmpty())
			{
				sb.append("\nName and Type of Log Method Entry -->\n\n");
				for(Map.Entry<String,Object> entry : NDClassTypeConfig.LogMethodEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}				
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "LogMethodEntryMap contain NULL values", e);
		}
		// Log ThreadClassEntryMap
		try
		{
			if(!NDClassTypeConfig.ThreadClassEntryMap.isEmpty())
			{
				sb.append("\nName and Type of Thread Class Entry -->\n\n");
				for(Map.Entry<String,Object> entry:NDClassTypeConfig.ThreadClassEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey() + " | " + entry.getValue() + "\n");
				}
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "ThreadClassEntryMap contain NULL values", e);
		}
		// Log ThreadMethodEntryMap
		try
		{
			if(!NDClassTypeConfig.ThreadMethodEntryMap.isEmpty())
			{
				sb.append("\nName and Type of Thread Method Entry -->\n\n");
				for(Map.Entry<String,Object> entry:NDClassTypeConfig.ThreadMethodEntryMap.entrySet())
				{
					sb.append("	" + entry.getKey()+" | "+entry.getValue()+"\n");
				}
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "ThreadMethodEntryMap contain NULL values", e);
		}
		// Reached after all ten maps are tried, regardless of how many failed.
		return true;
	}

	// This method logs other BCI settings
	static public boolean dumpOtherBciKeywords (StringBuilder sb)
	{
		try
		{
			sb.append("Logging Other BCI Settings ----------> \n");
			// Reads the file name from the previous app-log file model. If that model is null, the
			// NullPointerException ends this section here, and every later keyword in the block is
			// skipped.
			sb.append(" 	NDAppLogFile = " + NDFileBasedKeywordHandler.prevAppLogFileModel.getFileName () + "\n");
			sb.append(" 	AppLogTraceLevel = " + NDSettings.ndGLCS.getAppLogTraceLevel() + "\n");

			sb.append(" 	enableCloudantBackendMode = " + NDSys.getCloudantBackendMode() + "\n");
			sb.append(" 	enableHeartBeatLog = " + NDSys.getHeartbeatLogMode() + "\n");
			sb.append(" 	flushInterval = " + NDDataDispatcher.getFlushInterval() + "\n");
			sb.append(" 	bciDataBufferMaxSize = " + NDSys.getDataBufferMaxSize() + "\n");
			sb.append(" 	bciUriLogLevel = " + NDSys.getBCIURILogLevel() + "\n");
			sb.append(" 	for bciUriMaxLength = " + NDSys.getBCIURIMaxLen() + "\n");
			sb.append(" 	urlLength = " + NDSettings.ndHttpCaptureSettings.getHttpCaptureUrlLength() + "\n");
			sb.append(" 	uriQueryLength = " + NDSettings.ndHttpCaptureSettings.getHttpCaptureTraceLevel() + "\n");

			sb.append(" 	bciInstrSessionPct = " + NDSys.getBCIInstrumentSessionPct() + "\n");
			sb.append(" 	ctrlConnIdleTimeMaxCount = " + NDSys.getTargetIdleCountOnControlConnection() + "\n");
			sb.append(" 	instrProfileContentMaxIdleTime = " + NDSys.getTargetInstrrofileContentTimeOut() + "\n");
			sb.append(" 	enableBciDebug = " + NDSys.getBCITrace() + "\n");
			sb.append(" 	enableBciError = " + NDSys.getEnableBCIErrorlog() + "\n");
			sb.append(" 	InstrTraceLevel = " + NDInstrumentProfileHandler.getInstrumentTarceLevel() + "\n");
			sb.append(" 	captureHttpTraceLevel = " + NDSettings.ndHttpCaptureSettings.getHttpCaptureTraceLevel() + "\n");
			// threadCleanUpCount is read as a static field of NDSettings, while the neighbouring
			// entries come from getters.
			sb.append(" 	threadCleanUpCount = " + NDSettings.threadCleanUpCount + "\n");
			sb.append(" 	captureExceptionTraceLevel = " + NDExceptionMonitor.traceLevel + "\n");
			
			// Thread callout and JVM thread monitor state close the section, which ends with a
			// blank line like the other setting sections.
			sb.append(" 	enableThreadCallout = " + ThreadCallOutHandler.isThreadCallOutEnabled() + "\n");
			sb.append(" 	threadIdleTimeout = " + ThreadCallOutHandler.getThreadIdleTimeout() + "\n");
			sb.append(" 	enableJVMThreadMonitor = " + NDThreadMonitor.isJVMThreadMonitorEnabled() + "\n");
			sb.append(" 	enableThreadMonTraceLevel = " + NDThreadMonitor.getThreadMonitoringTraceLevel() + "\n\n");
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dumpOtherBciKeywords() method", e);
		}
		return true;
	}

	// This method logs heart beat settings
	static public boolean dumpHeartBeatSettings (StringBuilder sb)
	{
		try
		{
			// Split into two independently guarded blocks, the data-channel part and the AS NIO
			// part, so a failure in one still lets the other be written.
			sb.append("Logging Heartbeat Info ------------>\n");
			// Flowpath counters are read one after another without any locking, so under load the
			// counts may come from slightly different moments.
			sb.append(" 	FlowpathCount Status -> CompleteFlowpaths = " + NDSys.getCompleteFPCounts() + "\n");
			sb.append(" 	SlowVerySlowErrorFlowpaths = " + NDSys.getSlowVrySlowFPCounts() + "\n");
			sb.append(" 	ForcedFlowpaths  = " + NDSys.getForcedFPCounts() + "\n");
			sb.append(" 	doNotDiscardFlowpaths  = " + NDSys.getDoNotDiscardFPCounts() + "\n");
			sb.append(" 	discardedFlowpaths = " + NDSys.getDiscardedFPCounts() + "\n");
			sb.append(" 	InstrumentationBusy Flag = " + Server.InstrumentationBusy + "\n");
			sb.append(" 	Number of testruns till now = " + Server.numberOfTestRunsTillNow + "\n");

			// The chain from listener to system object to data dispatcher to collector channel is
			// walked again for each line. A null anywhere in it throws NullPointerException, which
			// the catch below logs, and the rest of the data-channel lines are skipped.
			sb.append(" 	Data Channel Status -> Open = " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().isOpen() + "\n");
			sb.append(" 	Connected = " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().isConnected() + "\n");
			// socket() gives the channel's underlying socket, and its toString shows the endpoint
			// it is bound or connected to.
			sb.append(" 	Address = " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().getNDCollectorChannel().socket().toString() + "\n");
			// Uses the dispatcher's own toString to describe its buffer; this line ends with a
			// single newline, unlike the blank line that closes the setting sections.
			sb.append(" 	Data Buffer " + ndlistenerobj.getNdSysObj().getNdDataDispatcher().toString() + "\n");

		}
		catch (Exception e)
		{
			// Only the data-channel lines are affected. Execution continues into the AS channel
			// block.
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to get Data Connection status.", e);
		}

		// Log AS NIO related info
		try
		{
			// The AS dispatcher is reached through the static NDSys.ndAutoSensorUsingStackTrace.
			// If that sensor or its dispatcher is not set, the NullPointerException is caught
			// below and the AS lines are omitted.
			sb.append(" 	AS Channel Status -> Open = " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().isOpen() + "\n");
			sb.append(" 	Connected = " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().isConnected() + "\n");
			sb.append(" 	Address = " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().getNDCollectorChannel().socket().toString() + "\n");
			sb.append(" 	AS Data Buffer " + NDSys.ndAutoSensorUsingStackTrace.getNioDataDispatcher().toString() + "\n");
		}
		catch (Exception e)
		{
			// The message text for this failure differs from the method's name, which matters when
			// searching the error log for it.
			NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to call dmpHeartbeatSettings", e);
		}

		// As in every other dump method, true is returned even if both blocks failed, so this
		// section closes without a trailing blank line.
		return true;
	}
}

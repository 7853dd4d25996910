/*
 * Turns thrown exceptions and logged ERROR messages into compact text records handed to
 * NDDataDispatcher, after a chain of settings checks decides whether each event is counted,
 * captured or both. Entry methods pick a handler by exception type and capture mode. The handlers
 * apply test-run, flowpath, filter, whitelist, blacklist and rate checks, and then
 * handleExceptionParameters or handleErrorParameters turns each string into a small id. Each new
 * string is announced once in a meta record (ids 32 to 36), which is written before the record
 * starting with 38 that refers to it by id. Stack-trace text can carry reflected field values,
 * argument types and thread-local values, escaped by handleLargerStrings.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.exception.NDExceptionManager;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static state: the five string-to-id caches and their counters, the capture switches
 * set from configuration strings, and the filter lists. Callers use it without creating an
 * instance.
 */
public class NDExceptionStats
{
	//exceptionClassRecord = 32,
	private static final int EXCEPTION_CLASS_RECORD_ID = 32;

	//throwingClassRecord = 33,
	private static final int THROWING_CLASS_RECORD_ID = 33;

	//throwingMethodRecord = 34,
	private static final int THROWING_METHOD_RECORD_ID = 34;

	//exceptionMessageRecord = 35,
	private static final int EXCEPTION_MESSAGE_RECORD_ID = 35;

	//exceptionCauseRecord = 36,
	private static final int EXCEPTION_CAUSE_RECORD_ID = 36;

	//stackTraceRecord = 37;
	private static final int STACK_TRACE_RECORD_ID = 37;

	/**
	 * Values longer than this are cut to 64 characters plus "..." in handleLargerStrings, while
	 * the length appended after the value still reports the original size.
	 */
	private static final int MAX_LENGTH_VALUE_STR=64;	
	
	private static final String CONST_THREE_DOT = "...";	
	private static final String CONST_BLANK = "";	
	/**
	 * %2C and %3A are the percent-encodings of comma and colon that URLEncoder emits. The
	 * separators between reflected values reuse them, so handleLargerStrings rewrites any
	 * occurrence inside an encoded value to the matching _VALUE_REPLACE token.
	 */
	private static final String CONST_COMMA = "%2C";
	/**
	 * Separators used inside expanded objects by handleInnerObjValues, distinct from the top-level
	 * comma and colon, so a field list inside parentheses is delimited differently from the list
	 * around it.
	 */
	private static final String CONST_COMMA_OBJ = "%2Y";	
	private static final String CONST_COMMA_VALUE_REPLACE = "%2Z";
	private static final String CONST_OBJ_START = "(";
	private static final String CONST_OBJ_END = ")";
	private static final String CONST_COLLON = "%3A";
	private static final String CONST_COLLON_OBJ = "%3Y";
	private static final String CONST_COLLON_VALUE_REPLACE = "%3Z";
	
	private static final String CLASS_THREAD_LOCAL = "threadLocals";
	private static final String CLASS_THREAD_LOCAL_MAP = "java.lang.ThreadLocal$ThreadLocalMap";
	private static final String CLASS_THREAD_LOCAL_MAP_ENTRY = "java.lang.ThreadLocal$ThreadLocalMap$Entry";
	private static final String FIELD_TABLE = "table";
	private static final String FIELD_VALUE = "value";
	
	/**
	 * Markers written into stack-trace text ahead of each kind of captured data.
	 * handleLargerStrings rewrites each of them to its _REPLACE form inside values, and the
	 * stack-trace marker %7C, an encoded '|', closes every frame.
	 */
	private static final String TYPE_THREAD_LOCAL_VARS = "%44";
	private static final String TYPE_LOCAL_VARS = "%43";
	private static final String TYPE_METHOD_ARGS = "%42";
	private static final String TYPE_CLASS_VAR = "%41";
	private static final String TYPE_JUID_STR = "%40";
	private static final String TYPE_STACK_TRACE = "%7C";
	
	private static final String TYPE_THREAD_LOCAL_VARS_REPLACE = "%4z";
	private static final String TYPE_LOCAL_VARS_REPLACE = "%3z";
	private static final String TYPE_METHOD_ARGS_REPLACE = "%2z";
	private static final String TYPE_CLASS_VAR_REPLACE = "%1z";
	private static final String TYPE_JUID_STR_REPLACE = "%0z";
	private static final String TYPE_STACK_TRACE_REPLACE = "%7z";
	
	/**
	 * Substrings that handleDataType looks for in a type name. Matching uses indexOf, so the boxed
	 * and primitive names map to the same one-character code below.
	 */
	private static final String CONST_BOOLEAN = "Boolean";
	private static final String CONST_CHARACTER = "Character";
	private static final String CONST_BYTE = "Byte";
	private static final String CONST_SHORT = "Short";
	private static final String CONST_INTEGER = "Integer";
	private static final String CONST_LONG = "Long";
	private static final String CONST_DOUBLE = "Double";
	private static final String CONST_STRING = "String";
	private static final String CONST_ARRAY = "[";
	private static final String CONST_STRING_BUILDER = "StringBuilder";
	private static final String CONST_LOW_BOOLEAN = "boolean";
	private static final String CONST_LOW_CHARACTER = "char";
	private static final String CONST_LOW_BYTE = "byte";
	private static final String CONST_LOW_SHORT = "short";
	private static final String CONST_LOW_INTEGER = "int";
	private static final String CONST_LOW_LONG = "long";
	private static final String CONST_LOW_DOUBLE = "double";
	
	
	/**
	 * Type codes written in place of full type names. handleDataType prefixes "[" for array types,
	 * so a code is at most two characters long, and callers use that length to tell codes apart
	 * from unmatched class names.
	 */
	private static final String CONST_BOOLEAN_ID = "0";
	private static final String CONST_CHARACTER_ID = "1";
	private static final String CONST_BYTE_ID = "2";
	private static final String CONST_SHORT_ID = "3";
	private static final String CONST_INTEGER_ID = "4";
	private static final String CONST_LONG_ID = "5";
	private static final String CONST_DOUBLE_ID = "6";
	private static final String CONST_STRING_ID = "7";
	private static final String CONST_STRING_BUILDER_ID = "8";

	/**
	 * Substring filters applied to the throwing class name in handleOnlyMonitoringCase and
	 * handleErrorParameters; that name is the top stack frame's class, or a fixed label for logged
	 * errors. A match drops the event.
	 */
	public static Set<String> exceptionThrowingClasseFilterList = new HashSet<>();
	/**
	 * Exception messages longer than this are cut to this many characters before they get an id;
	 * the default is 50.
	 */
	private static int maxExceptionMessageLength = 50;
	/**
	 * When true, captured events that do not come from an integration point take a fresh sequence
	 * number and leave an 'e' entry in the flowpath sequence blob.
	 */
	private static boolean enableExceptionInSeqBlob = false;
	private static int captureErrorLogs = 0; // 0: disabled, 1: only errors logged without a throwable, 2: all errors
	/**
	 * A numeric string such as "80" replaces the current limit. Text that does not parse is logged
	 * and the previous limit stays.
	 */
	public static void setMaxExceptionMessageLength(String max_exception_length)
	{
		try
		{
			int value = Integer.parseInt(max_exception_length);
			maxExceptionMessageLength = value;
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "set_max_exception_message_length", "Error in setting max_length_for_exception ", e);
		}
	}
	
	/**
	 * Only the number 1 turns sequence-blob capture on and any other integer turns it off; text
	 * that is not an integer is logged and leaves the flag unchanged.
	 */
	public static void setEnableExceptionInSeqBlob(String keyword_val)
	{
		try
		{
			int value = Integer.parseInt(keyword_val);
			if(1 == value)
				enableExceptionInSeqBlob = true;
			else 
				enableExceptionInSeqBlob = false;
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "setEnableExceptionInSeqBlob", "Error in setting enableExceptionInSeqBlob value  ", e);
		}
	}

	/**
	 * Stores any integer as it is. dumpErrorRecord acts only on 1 and 2, so other numbers behave
	 * like 0, and unparseable text keeps the old value.
	 */
	public static void setCaptureErrorLogs(String keyword_val)
	{
		try
		{
			captureErrorLogs = Integer.parseInt(keyword_val);
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "setEnableExceptionInSeqBlob", "Error in setting enableExceptionInSeqBlob value  ", e);
		}
	}

	/**
	 * Caches from each string to the id announced for it in a meta record. The getIDAndDump
	 * methods fill them and dumpCachedExceptionStats replays them. They are shared across threads,
	 * and the writes happen under the class lock.
	 */
	public static ConcurrentHashMap<String, Integer> exceptionClassIdMap 	= new ConcurrentHashMap<>(500);
	public static ConcurrentHashMap<String, Integer> throwingClassIdMap 	= new ConcurrentHashMap<>(500);
	public static ConcurrentHashMap<String, Integer> throwingMethodIdMap 	= new ConcurrentHashMap<>(500);
	public static ConcurrentHashMap<String, Integer> exceptionMessageIdMap 	= new ConcurrentHashMap<>(500);
	private static ConcurrentHashMap<String, Integer> exceptionCauseIdMap   	= new ConcurrentHashMap<>(500);
	/**
	 * The keys are arrays, which compare by identity, so an existing id would be found only for
	 * the very same array instance.
	 */
	private static ConcurrentHashMap<StackTraceElement[], Integer> stackTraceIdMap   	= new ConcurrentHashMap<>(500);

	/**
	 * Last id handed out in each category. Ids start at 1 because each counter is incremented
	 * before use. The counters change only inside the static synchronized getIDAndDump methods,
	 * which all share the class lock.
	 */
	private static int exceptionClassId 	= 0;
	private static int throwingClassId 		= 0;
	private static int throwingMethodId 	= 0;
	private static int exceptionMessageId 	= 0;
	private static int exceptionCauseId 	= 0;
	private static int stackTraceId 		= 0;
	
	/**
	 * Whether exception counts are kept for monitoring. Together with the capture mode, it selects
	 * the handler in handleCapturingAndMonitoringType.
	 */
	public static boolean isMonitoringEnabled = true; 
	/**
	 * When true, handleOnlyMonitoringCase and handleErrorParameters ignore exception class names
	 * that contain any entry of exceptionFilterList.
	 */
	public static boolean isFilteringEnabled = false;

	/**
	 * Substrings matched with contains against the exception class name when filtering is on, so
	 * "IOException" also matches "java.io.IOException".
	 */
	public static ArrayList<String> exceptionFilterList 	= new ArrayList<>();
	
	public static boolean checkIfMonitoringIsEnabled(){
		return isMonitoringEnabled;
	}
	
	public static boolean checkIfFilteringIsEnabled(){
		return isFilteringEnabled;
	}
	
	public static void setMonitoringEnabled(boolean enableMonitoring){
		isMonitoringEnabled = enableMonitoring;
	}
	
	public static void setFilteringEnabled(boolean enableFiltering){
		isFilteringEnabled = enableFiltering;
	}
	
	
	/**
	 * Takes the start time here and logs the message and class only at trace level above 5. It
	 * then hands off to the timed overload, so the record's time is the moment this call began.
	 */
	public static void dumpExceptionRecord(Throwable throwableObj) 
	{
	  long startTime = System.currentTimeMillis();
	  if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
	    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpExceptionRecord| Throwable message: " + throwableObj.getMessage() + ", Exception class : " + throwableObj.getClass().getName());
	   
	  dumpExceptionRecord(startTime,throwableObj);
	}
	
	// Only the outermost entry (depth 1) is recorded.
	public static void dumpExceptionRecordForThrowableEntry(long startTime, Throwable throwableObj) 
	{
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecordForThrowableEntry() called.");

		// Counts nested entries in the integration-point context, and
		// dumpExceptionRecordForThrowableExit resets the count to 0. Example: a first entry raises
		// 0 to 1 and records; a nested entry raises 1 to 2 and returns; the exit puts the count
		// back to 0.
		int throwableOutOfBoundDepth = NDTransactionManager.getIPContext().getThrowableOutOfBoundDepth();

		NDTransactionManager.getIPContext().setThrowableOutOfBoundDepth(++throwableOutOfBoundDepth);
		if(throwableOutOfBoundDepth != 1)
		{
			return;
		}
		
		dumpExceptionRecord(startTime,throwableObj);
	}
	
	/**
	 * Resets the nesting depth so the next entry after this exit is recorded again. It clears the
	 * whole count at once rather than one level.
	 */
	public static void dumpExceptionRecordForThrowableExit() 
	{
		if(NDTransactionManager.getIPContext().getThrowableOutOfBoundDepth() > 0){
			NDTransactionManager.getIPContext().setThrowableOutOfBoundDepth(0);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecordForThrowableExit() called.");
			}
		}
	}

	/**
	 * Exception types 1, 3 and 4 pass here, whereas dumpUnhandledExceptionRecord admits 0, 3 and
	 * 4, so types 3 and 4 reach the handler from both entry points.
	 */
	public static void dumpExceptionRecord(long startTime, Throwable throwableObj) 
	{		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecord() called.");
		}

		if(NDSettings.ndExceptionCaptureSettings.getExceptionType() == 1 || NDSettings.ndExceptionCaptureSettings.getExceptionType() == 3 || NDSettings.ndExceptionCaptureSettings.getExceptionType() == 4){
			// No backend is involved on this path, so the record gets backend id -1, sequence 0,
			// type -1 and subtype -1.
			handleCapturingAndMonitoringType(startTime,throwableObj, -1, 0L, -1, -1L);
		}
	}
	
	
	/**
	 * Processes one logged message. Any throwable attached to it is handled first as a normal
	 * exception. Then, only for level "ERROR", the message itself may become a record under the
	 * class name "Logged Error".
	 */
	public static void dumpErrorRecord(long startTime, String level, String message, Throwable throwableObj)
	{		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpErrorRecord() called.");

		//dumping Exception if any while capturing ERROR
		dumpExceptionRecord(startTime, throwableObj);

		// The level comparison is exact and case-sensitive, so "error" or "WARN" stop here once
		// the throwable part has run.
		if(!"ERROR".equals(level))
		{	
			if(NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Level of logs is not ERROR So returning and not dumping Exception records");
			return;
		}

		if((NDSettings.ndExceptionCaptureSettings.getExceptionType() == 1 || NDSettings.ndExceptionCaptureSettings.getExceptionType() == 3 ||
				NDSettings.ndExceptionCaptureSettings.getExceptionType() == 4 )&&
				(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() > 0)){
				// With captureErrorLogs 1, a message is recorded only when no throwable came with
				// it; with a throwable, the exception path above has already run. With 2, every
				// ERROR message is recorded. Example: with 1 and a non-null throwable, neither
				// branch runs.
				if(captureErrorLogs == 1 && null == throwableObj){
					handleErrorCapturingCase(startTime, message, false);
			}

			else if(captureErrorLogs == 2){
			   handleErrorCapturingCase(startTime, message, false);
			}
		}
	}
	
	/**
	 * Applies the same test-run and flowpath gates as handleOnlyCapturingCase before a logged
	 * message is recorded, and passes false onward for isFromIntegrationPoint.
	 */
	private static void handleErrorCapturingCase(long startTime, String message, boolean isFromIntegrationPoint)
	{
		    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleErrorCapturingCase method called.");
		    	
		    	// A thread whose stored test run differs from the current one produces nothing.
		    	if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
		    	{
		    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID="+NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
		    		return;
		    	}
		    	// Modes 1 and 3 need a complete flowpath; modes 2 and 4 also accept a level-one
		    	// flowpath method. Both groups also need a service method depth of at least 1, and
		    	// any other mode skips these gates.
		    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 1 || NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 3 )
		    	{
		    		if(!NDSys.getThreadLocalLogCompleteFlowPath() || (NDTransactionManager.getContext()).getServiceMethodDepth() < 1)
					{
						if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 1 and current flow path is not complete flow path.");
		    			    return;
					}
				}
				else if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 2 || NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 4 )
				{
					// Java binds && tighter than ||, so this reads as "neither complete nor
					// level-one" or "depth below 1", and either part alone returns.
					if(!NDSys.getThreadLocalLogCompleteFlowPath() && !NDSys.isLogLevelOneFpMethod() || (NDTransactionManager.getContext()).getServiceMethodDepth() < 1)
					{
						if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 2 and current flow path is neither complete flow path nor level one flow path.");
		    			    return;
					}
				}


				handleErrorParameters(startTime, message, false);	

		}

		/**
		 * Builds the record for a logged message. With no stack frames, the throwing class is a
		 * fixed label. The message id is taken from the truncated copy, while the full message
		 * goes into the record body.
		 */
		public static void handleErrorParameters(long startTime, String message, boolean isFromIntegrationPoint)
		{
		    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleWithMonitoringAndCapturing method called.");

				
				if(null == message)
		    	{
					if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
					{
		    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as Message is found null");
					}
					return;
		    	}
		    	String exceptionClassName = "Logged Error";// Same exception class name for all logged errors.
				String exceptionMessage = message;
				
				// Example: with the default limit of 50, a 120-character message keeps characters
				// 0 to 49 as the key for its message id, and the full text still travels as the
				// record body.
				if(exceptionMessage != null && exceptionMessage.length() > maxExceptionMessageLength)
				{
					if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Before truncation exception message ." + exceptionMessage);
					exceptionMessage = exceptionMessage.substring(0, maxExceptionMessageLength);
					if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Exception message has been truncated as exception Message length is greater than configured value." + exceptionMessage);
				}
		     
				if(checkIfFilteringIsEnabled())
				{
					if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filterList size = " + exceptionFilterList.size() + "filterList = " + exceptionFilterList.toString());
			    	
					// Filters are matched as substrings of the fixed name "Logged Error", so a
					// filter such as "Error" drops every logged message.
					for(int i = 0; i <exceptionFilterList.size(); i++)
					{
						if(exceptionClassName.contains(exceptionFilterList.get(i).toString()))
						{
							if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
								NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList, so ignoring for processing." + "Exception class: " + exceptionClassName + " filter element : " + exceptionFilterList.get(i).toString());
							return;
						}
					}
				}	    


				if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());

					// This fixed label is used as the throwing class name, and it is also what the
					// throwing-class filters are matched against.
					String throwingClassName = "Logback ERROR Message";
					Iterator <String> itr = exceptionThrowingClasseFilterList.iterator();
					while ((itr.hasNext())) 
					{
						if(throwingClassName.contains(itr.next()))
						{
							if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
									NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList of throwing class, so ignoring for processing." + "Exception class: " + throwingClassName);
							return;
						}
					}
					
				// Counting for monitoring happens before the meta ids are made, through the same
				// counter path that real exceptions use.
				int id = checkAndgenerateIDForDiscoveredExceptions(exceptionClassName);
				NDExceptionMonitor.updateCumCount(Thread.currentThread().getId(), id, exceptionClassName);
		    
				// These calls may emit meta records through the shared record builder, so they
				// must finish before dumpExceptionRecords starts writing into that builder.
				int exceptionClassId = getIDAndDumpExceptionClassName(exceptionClassName);
				int throwingClassId = getIDAndDumpThrowingClassName(throwingClassName);
		    
				String throwingMethodName = ""; // Logged errors carry no stack frame.
		    	
		    	int exceptionMessageId = -1;
		    	// A blank or whitespace-only message gets no id, and the -1 later leaves the
		    	// message field empty in the record.
		    	if((null != exceptionMessage) && (!"".equals(exceptionMessage.trim())))
		    	{
					exceptionMessageId = getIDAndDumpExceptionMessage(exceptionMessage);
				}
		    
				int exceptionCauseId = -1;
				
				// In blob mode, the context's sequence number is raised first so the 'e' blob
				// entry and the record carry the same new number. The throwing method field is
				// then -1; outside blob mode it is 0 and the sequence is 0.
				if(enableExceptionInSeqBlob && !isFromIntegrationPoint)
				{										
					NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1L);     
					appendExceptionRecordInSeqBlob();
					dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, -1, exceptionMessageId, exceptionCauseId, null, -1, NDTransactionManager.getContext().getSeqNum(), -1, -1L, message, false);
				}
				else
				{
					dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, 0, exceptionMessageId, exceptionCauseId, null, -1, 0L, -1, -1L, message, false);
				}	
	}

	/**
	 * Appends an 'e' entry with the current sequence number to the flowpath sequence blob.
	 * Example: sequence 7 at call depth 3 gives "e7:3|" when only method exits are dumped, and
	 * "e7_" otherwise. The builder is then passed to checkToDumpFPSeqBlob.
	 */
	public static void appendExceptionRecordInSeqBlob()
	{
		StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
		sb.append('e');
		sb.append(NDTransactionManager.getContext().getSeqNum());
		if(NDSys.isDumpOnlyMethodExitInFP)
		{
			sb.append(':');
			sb.append(NDTransactionManager.getContext().getCallStackDepth());
			sb.append('|');
		}
		else
			sb.append('_');

		NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	}

	/**
	 * Entry for exceptions tied to a backend call, where exception types 0, 3 and 4 proceed. The
	 * backend id, sequence number, type and subtype reach the record unchanged unless blob mode
	 * replaces the sequence.
	 */
	public static void dumpUnhandledExceptionRecord(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype) 
	{
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpUnhandledExceptionRecord() called.");
		}

		if(NDSettings.ndExceptionCaptureSettings.getExceptionType() == 0 || NDSettings.ndExceptionCaptureSettings.getExceptionType() == 3 || 
			NDSettings.ndExceptionCaptureSettings.getExceptionType() == 4){
			handleCapturingAndMonitoringType(startTime, throwableObj, backendId, seqNumber, type, subtype);
		}
	}

	/**
	 * Chooses a handler from the monitoring flag and the capture mode. Monitoring off with mode
	 * above 0 captures only, and mode 0 with monitoring on counts only. Every other mix goes to
	 * handleWithMonitoringAndCapturing, which itself returns at mode 0, so monitoring off with
	 * mode 0 produces nothing. Any exception below is logged and swallowed.
	 */
	private static void handleCapturingAndMonitoringType(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype)
	{
		try
		{
			if(!checkIfMonitoringIsEnabled() && NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() > 0){
				handleOnlyCapturingCase(startTime, throwableObj, backendId, seqNumber, type, subtype);
			}
			else if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 0 && checkIfMonitoringIsEnabled()){
				handleOnlyMonitoringCase(startTime, throwableObj);
			}
			else{
				handleWithMonitoringAndCapturing(startTime, throwableObj, backendId, seqNumber, type, subtype);
			}
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecord", "Exception occured in dumpExceptionRecord.....", e);
		}
	}
	
	/**
	 * Gates capture by test run and flowpath kind with the same mode checks as
	 * handleErrorCapturingCase. An event that passes still updates the monitoring counts inside
	 * handleExceptionParameters.
	 */
	private static void handleOnlyCapturingCase(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype)
    {
    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleOnlyCapturingCase method called.");
    	
    	if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
    	{
    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID="+NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
    		return;
    	}
    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 1 || NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 3 )
    	{
    		if(!NDSys.getThreadLocalLogCompleteFlowPath() || (NDTransactionManager.getContext()).getServiceMethodDepth() < 1)
			{
				if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 1 and current flow path is not complete flow path.");
    			    return;
			}
		}
		else if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 2 || NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 4 )
		{
			if(!NDSys.getThreadLocalLogCompleteFlowPath() && !NDSys.isLogLevelOneFpMethod() || (NDTransactionManager.getContext()).getServiceMethodDepth() < 1)
			{
				if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 2 and current flow path is neither complete flow path nor level one flow path.");
    			    return;
			}
		}
		handleExceptionParameters(startTime,throwableObj, backendId, seqNumber, type, subtype, false);	
    }

	/**
	 * Uses the same gates as handleOnlyCapturingCase, except that mode 0 returns here and the
	 * service method depth is not checked. Counting also depends on passing these gates, since it
	 * happens inside handleExceptionParameters.
	 */
	private static void handleWithMonitoringAndCapturing(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype) 
    {   	
		   	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		   		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleWithMonitoringAndCapturing method called.");
		
			if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
		    {
				if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID="+NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
		    	return;
		    }
			
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
	    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
			
			// Mode 0 returns before any count is updated, so in this handler a disabled capture
			// mode also means no counting.
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 0)
		   	{
		   		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		   			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out dumping exception record, as mode is disable");
		   		return;
		   	}
		    else if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 1 || NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 3)
			{
				if(!NDSys.getThreadLocalLogCompleteFlowPath())
		    	{
		    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
		    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 1 and current flow path is not complete flow path.");
		    		return;
		    	}
			}
			else if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 2 || NDSettings.ndExceptionCaptureSettings.getExceptionCaptureMode() == 4 )
			{
				if(!NDSys.getThreadLocalLogCompleteFlowPath() && !NDSys.isLogLevelOneFpMethod())
				{
					if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
			    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception capturing mode is 2 and current flow path is neither complete flow path nor level one flow path.");
			    		return;
				}
			}
			handleExceptionParameters(startTime,throwableObj, backendId, seqNumber, type, subtype, false);	
    }
	
	/**
	 * Overload without a custom stack trace, so the record body is built from the throwable's own
	 * frames.
	 */
	public static void handleExceptionParameters(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype, boolean isFromIntegrationPoint)
	{
		handleExceptionParameters(startTime, throwableObj, backendId, seqNumber, type, subtype, isFromIntegrationPoint, null);
	}

	/**
	 * Filters one throwable and writes its record, in this order: null and bare-Throwable checks,
	 * message truncation, presence of a stack trace, whitelist then blacklist, monitoring count,
	 * rate limit, id lookups, and finally the record. With isFromIntegrationPoint true, the
	 * caller's seqNumber is kept and no sequence-blob entry is made. A non-null customStackTrace
	 * replaces the frames built from the throwable.
	 */
	public static void handleExceptionParameters(long startTime, Throwable throwableObj, int backendId, long seqNumber, int type, long subtype, boolean isFromIntegrationPoint, String customStackTrace)
	{
	   	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleWithMonitoringAndCapturing method called.");

		if(null == throwableObj)
    	{
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
			{
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as Throwable object is found null");
			}
			return;
    	}
		String exceptionClassName = throwableObj.getClass().getName();
   		String exceptionMessage = throwableObj.getMessage();
			
   		boolean isWhitelistFlag = false;
   		// A plain java.lang.Throwable with no message is skipped, while subclasses and Throwables
   		// with a message go on. The class-name comparison ignores case.
   		if(Throwable.class.getName().equalsIgnoreCase(exceptionClassName) && null == exceptionMessage)
		{
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception is Throwable and corresponding exception message is null.");
			return;
		}

		// For exceptions the truncated text is used only as the key for the message id; the record
		// body is the stack trace, so the longer text does not appear.
		if(exceptionMessage != null && exceptionMessage.length() > maxExceptionMessageLength)
		{
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Before truncation exception message ." + exceptionMessage);
			exceptionMessage = exceptionMessage.substring(0, maxExceptionMessageLength);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Exception message has been truncated as exception Message length is greater than configured value." + exceptionMessage);
		}
		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
    	   	
    	StackTraceElement[] stackTraceArr = throwableObj.getStackTrace();
    	// The throwing class and method come from frame 0, so a throwable without frames yields
    	// nothing.
    	if((null == stackTraceArr) || (stackTraceArr.length == 0))
    	{
    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as stack trace is not found");
    		return;
    	}
    	
    	// Frame 0 is the top of the stack, where the trace was filled in.
    	String throwingClassName = stackTraceArr[0].getClassName();
    	
	    // A configured whitelist decides on its own. A match on either the exception class or the
	    // throwing class lets the event through and skips the blacklist, and no match ends
	    // processing.
	    if(NDExceptionCaptureSettings.isExceptionWLConfigure())
	    {
	    	if(NDExceptionCaptureSettings.isExceptionClassInWhiteList(exceptionClassName) || NDExceptionCaptureSettings.isExceptionClassInWhiteList(throwingClassName))
	    	{
	    		isWhitelistFlag = true;
			}
	    	else
	    	{
	    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
	    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats , handleExceptionParameters , Returning from WHITELIST : exceptionClassName = " + exceptionClassName + " , throwingClassName = " + throwingClassName);
	    		return;
	    	}
    	}
    	
    	// Without a whitelist match, a blacklist hit on either name drops the event.
    	if(!isWhitelistFlag && (NDExceptionCaptureSettings.isExceptionClassInBlackList(exceptionClassName) || NDExceptionCaptureSettings.isExceptionClassInBlackList(throwingClassName)))
    	{
    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats , handleExceptionParameters , Returning from BLACKLIST : exceptionClassName = " + exceptionClassName + " , throwingClassName = " + throwingClassName);
    		return;
    	}
	    
    	// The occurrence is counted before the rate check, so events rejected for rate still
    	// appear in the cumulative counts.
    	int id = checkAndgenerateIDForDiscoveredExceptions(exceptionClassName);
    	NDExceptionMonitor.updateCumCount(Thread.currentThread().getId(), id, exceptionClassName);
	    
		if(NDExceptionManager.checkIfRateExceedThreshold(id)){
	    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
	    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: not capturing exception cause, as rate exceeded  " + exceptionClassName);
	    	return;
		}
	    
		int exceptionClassId = getIDAndDumpExceptionClassName(exceptionClassName);
		int throwingClassId = getIDAndDumpThrowingClassName(throwingClassName);
    	
    	String throwingMethodName = stackTraceArr[0].getMethodName();
    	int throwingMethodId = getIDAndDumpThrowingMethodName(throwingMethodName);
    	
    	int exceptionMessageId = -1;
    	if((null != exceptionMessage) && (!"".equals(exceptionMessage.trim())))
    	{
			exceptionMessageId = getIDAndDumpExceptionMessage(exceptionMessage);
		}
    
		int exceptionCauseId = -1;
		
		// The cause is stored by its toString text only when cause capture mode is 1;
		// Throwable.toString gives the class name, plus ": message" when a message exists.
		// Otherwise the cause field stays empty.
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCauseCaptureMode() == 1)
		{
	    	if(null != throwableObj.getCause())
	    	{
	    		String exceptionCause = throwableObj.getCause().toString();
	    		if(!"".equals(exceptionCause.trim()))
	    		{
					exceptionCauseId = getIDAndDumpExceptionCause(exceptionCause);
	    		}
	    	}
		}
		else
		{
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: not capturing exception cause, as capturing of cause is disable.");
		}
    	
    	
    	// Integration-point calls keep the sequence number given by the caller instead of taking a
    	// new one.
    	if(enableExceptionInSeqBlob && !isFromIntegrationPoint)
		{										
			NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1L);	
			appendExceptionRecordInSeqBlob();
			dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, throwingMethodId, exceptionMessageId, exceptionCauseId, stackTraceArr, backendId, NDTransactionManager.getContext().getSeqNum(), type, subtype, null, true, customStackTrace);
		}
		else
		{
			dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, throwingMethodId, exceptionMessageId, exceptionCauseId, stackTraceArr, backendId, seqNumber, type, subtype, null, true, customStackTrace);
		}
	}
		
	/**
	 * Overload for callers that have no custom stack trace.
	 */
	private static void dumpExceptionRecords(long startTime, int exceptionClassId, int throwingClassId, int throwingMethodId, int exceptionMessageId, int exceptionCauseId, StackTraceElement[] stackTraceArr, int backendId, long seqNumber, int type, long subtype, String exceptionMessage, boolean isException)
	{
	  dumpExceptionRecords(startTime, exceptionClassId, throwingClassId, throwingMethodId, exceptionMessageId, exceptionCauseId, stackTraceArr, backendId, seqNumber, type, subtype, exceptionMessage, isException, null);
	}
	
	/**
	 * Formats one record starting with 38 as comma-separated fields and copies it into the context
	 * byte array for NDDataDispatcher. The fields are flowpath id, start time in seconds, backend
	 * id, sequence, type, subtype, exception class id, throwing class id, throwing method id, line
	 * number, message id and cause id, followed by the stack trace or the message text. Message
	 * and cause ids of -1 leave their fields empty.
	 */
	private static void dumpExceptionRecords(long startTime, int exceptionClassId, int throwingClassId, int throwingMethodId, int exceptionMessageId, int exceptionCauseId, StackTraceElement[] stackTraceArr, int backendId, long seqNumber, int type, long subtype, String exceptionMessage, boolean isException, String customStackTrace)
	{		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
	    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecords() called.");
		try
		{
			// The per-flowpath exception count is raised only when the flowpath header in the
			// report is enabled.
			if(NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep())
			{
				setExceptionCount();
			}
			
			StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
			// The builder is shared with dumpExceptionMetaRecord, so it is cleared before use.
			sb.setLength(0);
			sb.append("38").append(',');
			
		    String trxId;
		    // For merged thread callouts, the flowpath id is the flowpath header instance plus an
		    // optional second id. Type 4 adds the first-tier flowpath id. Type 5 adds the parent
		    // flowpath from asynGlobalMap when reqHashCode is not -1 and an entry exists. Any
		    // other type adds nothing.
		    if(NDFlowpathGenerator.isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout())
		    {
		        if(NDTransactionManager.getContext().getFlowpathType() == 4)//Parent Flowpath & First Tier FlowpathID
		        {
		            trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys();
		        } 
		        else if(NDTransactionManager.getContext().getFlowpathType() == 5)//New flowpathID & Parent Flowpath
		        {
		            int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
		            ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
		            trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
		            if(-1 != reqHashCode && null != baseReqBeanObj)
		            { 
		                trxId += ":" + baseReqBeanObj.getParentFlowpath();
		            }
		        }
		        else
		        {
		            trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
		        }
		    }
		    else
		    {
		    	//appending empty flowpath fields when flowpath merging for thread calls is not in effect.
		        trxId = NDSys.getTrxId() + ":::";
		    }

			sb.append(trxId).append(',');
			// Seconds since the agent epoch: startTime minus cavEpochDiffTime, divided by 1000
			// with integer division. Example: a difference of 12,345 ms writes 12.
			sb.append((startTime - Server.cavEpochDiffTime)/1000L).append(',');
			sb.append(backendId).append(',');

			sb.append(seqNumber).append(',');
			sb.append(type).append(',');
			sb.append(subtype).append(',');
			
			sb.append(exceptionClassId).append(',');
			sb.append(throwingClassId).append(',');
			sb.append(throwingMethodId).append(',');
			// For exceptions, the line number comes from frame 0. Logged messages have no frame,
			// so the field stays empty.
			if(isException)
				sb.append(stackTraceArr[0].getLineNumber());
			sb.append(',');
			
			if(exceptionMessageId != -1)
				sb.append(exceptionMessageId);
			
			sb.append(',');
			
			if(exceptionCauseId != -1)
				sb.append(exceptionCauseId);
			
			sb.append(',');
			
			// The byte array's length caps the record, and any stack trace is sized against it.
			byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
			if(isException)
			{
				if(null != customStackTrace)
				{
					// Custom traces are cut to 200 characters less than the byte array, then back
					// to the last frame separator so no half-written frame remains. Example: a
					// 4096-byte array allows 3896 characters, and a cut that lands mid-frame drops
					// that partial frame along with its separator.
					int splitSize = byteRecord.length - 200;
					if(customStackTrace.length() > splitSize)
					{
						customStackTrace = customStackTrace.substring(0, splitSize);
						
						// cut back to the last complete frame
						int last_index = customStackTrace.lastIndexOf(TYPE_STACK_TRACE);
						if(last_index != -1)
							customStackTrace = customStackTrace.substring(0, last_index);
					}
					
					sb.append(customStackTrace);
				}
				else if(getWholeStackTrace(sb, stackTraceArr, byteRecord.length))
				{
					// getWholeStackTrace returned true after appending frames, so the last three
					// characters, the trailing %7C frame separator, are removed.
					sb.setLength(sb.length() - 3);
				}
			}
			else
			{
				// Logged messages put their full, untruncated text in the body.
				sb.append(exceptionMessage);
			}
			// The copy stops one byte short of the array so the newline always fits, and longer
			// records are cut. Example: a 5000-character record with a 4096-byte array copies 4095
			// characters plus the newline.
			int len = sb.length();
			if(len >= byteRecord.length)
				len = byteRecord.length - 1;
			
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDExceptionStats: Dumping 38 Record : " + sb.toString());
			int count = 0;
			for(int i = 0; i < len; i++)
			{
				// The cast keeps only the low 8 bits of each char, so characters above 255 are not
				// carried over intact.
				byteRecord[i] = (byte)sb.charAt(i);
				count++;
			}
			byteRecord[len] = '\n';
			count++;

			// count is the number of bytes to send, including the newline.
			NDDataDispatcher.dumpData(byteRecord, count);        
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecords", "Exception occured in dumpExceptionRecords.....", e);
		}
	} 
	
	/**
	 * Counting-only path. It applies the test-run check, the bare-Throwable rule, the exception
	 * class filter list and the throwing-class filter set, then updates the cumulative count.
	 * Whitelist, blacklist and rate checks are not applied here.
	 */
	private static void handleOnlyMonitoringCase(long startTime, Throwable throwableObj)
    {
    	if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleOnlyMonitoringCase method called.");
    	
    	if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
    	{
    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning with out Dumping exception record, as current test run is not matching with locat test run number: flowpathID="+NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());
    		return;
    	}
    			
    	if(null == throwableObj)
    	{
    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as Throwable object is found null");
    		return;
    	}
    	
    	String exceptionClassName = throwableObj.getClass().getName();
   		String exceptionMessage = throwableObj.getMessage();
			
   		if(Throwable.class.getName().equalsIgnoreCase(exceptionClassName) && null == exceptionMessage)
		{
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as exception is Throwable and corresponding exception message is null.");
			return;
		}
				
		if(checkIfFilteringIsEnabled())
		{
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filterList size = " + exceptionFilterList.size() + "filterList = " + exceptionFilterList.toString());
	    	
			for(int i = 0; i <exceptionFilterList.size(); i++)
			{
				if(exceptionClassName.contains(exceptionFilterList.get(i).toString()))
				{
					if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList, so ignoring for processing." + "Exception class: " + exceptionClassName + " filter element : " + exceptionFilterList.get(i).toString());
					return;
				}
			}
		}	
				
    	   	    
    	StackTraceElement[] stackTraceArr = throwableObj.getStackTrace();    		
    	if((null == stackTraceArr) || (stackTraceArr.length == 0))
    	{
    		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Returning as stack trace is not found");
    		return;
    	}
    	
    	String throwingClassName = stackTraceArr[0].getClassName();
    	
		// The throwing-class filters are substrings of the top frame's class name; a match stops
		// counting for this event.
		Iterator <String> itr = exceptionThrowingClasseFilterList.iterator();
		while ((itr.hasNext())) 
		{
			if(throwingClassName.contains(itr.next()))
			{
				if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current exception class is specified in filterList of throwing class, so ignoring for processing." + "Exception class: " + throwingClassName);
				return;
			}
		}
		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "monListSize = " + NDExceptionMonitor.currentMonitoringExceptionList.size() + "monList = " + NDExceptionMonitor.currentMonitoringExceptionList.toString());
    	
    
		// Only counting happens here: no ids, meta records or 38 records are produced on this
		// path.
		int id = checkAndgenerateIDForDiscoveredExceptions(exceptionClassName);
    	NDExceptionMonitor.updateCumCount(Thread.currentThread().getId(), id, exceptionClassName);
	}


	// Once the configured maximum count is reached, new exceptions are counted as "Others".
	private static int checkAndgenerateIDForDiscoveredExceptions(String exceptnName)
	{
		// The replacement happens before the lookup, so once the last monitoring id reaches the
		// configured maximum, even names that already have ids are counted under "Others".
		if(NDExceptionManager.getLastMonitoringID() >= NDExceptionCaptureSettings.getMaxExceptionCount())
		{
			exceptnName = "Others";
		}
		
		Integer idObj = null;
		// A failing lookup is ignored and treated like an unknown name, which then gets a new id.
		try{
			idObj = NDExceptionManager.getExceptionID(exceptnName);
		}catch(Exception e)
		{
		}
		int id = -1;
		if(null == idObj)
		{
			// A new name is registered with its own name as display name, and its properties
			// object is cached in currentExceptionsPropMap under the same name.
			id = NDExceptionManager.setExceptionID(exceptnName);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting property and creating evalution model for current Exception at run time: "+ exceptnName + " display name : " + exceptnName);
			
			NDExceptionManager.addExceptionAtDiscovery(exceptnName, exceptnName, id, (byte) 1);
			NDExceptionManager.currentExceptionsPropMap.put(exceptnName, NDExceptionManager.getExceptionPropertiesObj(id));
		}
		else{
			id = idObj.intValue();
		}
		
		return id;
	}

	/**
	 * Raises the per-flowpath exception count, stored as a short, by one. It is called from
	 * dumpExceptionRecords only when the flowpath header in the report is enabled.
	 */
	private static void setExceptionCount()
	{
		short exceptionCount = NDTransactionManager.getContext().getExceptionCount();
		NDTransactionManager.getContext().setExceptionCount(++exceptionCount);
	}

	/**
	 * Reads the same per-flowpath count that setExceptionCount raises.
	 */
	public static short getExceptionCount()
	{
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: NDTransactionManager.getContext().getExceptionCount(): " + NDTransactionManager.getContext().getExceptionCount() + " fpid: " + NDSys.getTrxId());
		return NDTransactionManager.getContext().getExceptionCount();
	}

	/**
	 * Returns the cached id. For a new class name, it assigns the next id and at once writes a
	 * meta record with id 32, so that line goes out before the 38 record that uses the id.
	 * Example: the first two distinct names get 1 and 2, and a repeat of the first returns 1 with
	 * no output.
	 */
	private static synchronized int getIDAndDumpExceptionClassName(String exceptionClassName) 
	{
		int Id = -1;
		Integer exceptionClassNameID = exceptionClassIdMap.get(exceptionClassName);
		if(null != exceptionClassNameID)
		{
			Id = exceptionClassNameID;
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: exceptionClassName Id is found in the map, hence returning the id. Value = "+ Id);
			return Id;
		}
		else
		{
			Id = ++exceptionClassId;
			exceptionClassIdMap.put(exceptionClassName, exceptionClassId);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for exceptionClassName = " + exceptionClassName + ". Id = "+ exceptionClassId);
			
			dumpExceptionMetaRecord(EXCEPTION_CLASS_RECORD_ID, exceptionClassName, Id);
			return Id;
		}
	}
	
	
	/**
	 * Same scheme as getIDAndDumpExceptionClassName, with record id 33 and its own map and
	 * counter. Being static synchronized, it shares one lock with the other lookups.
	 */
	private static synchronized int getIDAndDumpThrowingClassName(String throwingClassName) 
	{
		int Id = -1;
		Integer throwingClassNameID = throwingClassIdMap.get(throwingClassName);
		if(null != throwingClassNameID)
		{
			Id = throwingClassNameID;
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: throwingClassName Id is found in the map, hence returning the id. Value = "+ Id);
			return Id;
		}
		else
		{
			Id = ++throwingClassId;
			throwingClassIdMap.put(throwingClassName, throwingClassId);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for throwingClassName = " + throwingClassName + ". Id = "+ throwingClassId);
			
			dumpExceptionMetaRecord(THROWING_CLASS_RECORD_ID, throwingClassName, Id);
			return Id;
		}
	}
	
	/**
	 * Same scheme with record id 34 for method names. Names are keyed without their class, so the
	 * same method name in two classes shares one id.
	 */
	private static synchronized int getIDAndDumpThrowingMethodName(String throwingMethodName) 
	{
		int Id = -1;
		Integer throwingMethodNameID = throwingMethodIdMap.get(throwingMethodName);
		if(null != throwingMethodNameID)
		{
			Id = throwingMethodNameID;
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: throwingMethodName Id is found in the map, hence returning the id. Value = "+ Id);
			return Id;
		}
		else
		{
			Id = ++throwingMethodId;
			throwingMethodIdMap.put(throwingMethodName, throwingMethodId);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for throwingMethodName = " + throwingMethodName + ". Id = "+ throwingMethodId);
			
			dumpExceptionMetaRecord(THROWING_METHOD_RECORD_ID, throwingMethodName, Id);
			return Id;
		}
	}
	
	/**
	 * Same scheme with record id 35, keyed by the message after truncation to
	 * maxExceptionMessageLength.
	 */
	private static synchronized int getIDAndDumpExceptionMessage(String exceptionMessage) 
	{
		int Id = -1;
		Integer exceptionMessageID = exceptionMessageIdMap.get(exceptionMessage);
		if(null != exceptionMessageID)
		{
			Id = exceptionMessageID;
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: exceptionMessage Id is found in the map, hence returning the id. Value = "+ Id);
			return Id;
		}
		else
		{
			Id = ++exceptionMessageId;
			exceptionMessageIdMap.put(exceptionMessage, exceptionMessageId);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for exceptionMessage = " + exceptionMessage + ". Id = "+ exceptionMessageId);
			
			dumpExceptionMetaRecord(EXCEPTION_MESSAGE_RECORD_ID, exceptionMessage, Id);
			return Id;
		}
	}
	
	/**
	 * Same scheme with record id 36, keyed by the cause's toString text.
	 */
	private static synchronized int getIDAndDumpExceptionCause(String exceptionCause) 
	{
		int Id = -1;
		Integer exceptionCauseID = exceptionCauseIdMap.get(exceptionCause);
		if(null != exceptionCauseID)
		{
			Id = exceptionCauseID;
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: exceptionCauseID Id is found in the map, hence returning the id. Value = "+ Id);
			return Id;
		}
		else
		{
			Id = ++exceptionCauseId;
			exceptionCauseIdMap.put(exceptionCause, exceptionCauseId);
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Id is generated for exceptionCause = " + exceptionCause + ". Id = "+ exceptionCauseId);
			
			dumpExceptionMetaRecord(EXCEPTION_CAUSE_RECORD_ID, exceptionCause, Id);
			return Id;
		}
	}

	/**
	 * Appends frames up to the configured depth as class.method(file:line), each followed by %7C.
	 * When source capture gives a JUID for the class, it is appended after %40, with optional
	 * class fields, method argument types and thread locals. Appending stops after the frame that
	 * pushes the builder past the byte array length. The method returns false only when an
	 * exception occurred.
	 */
	private static boolean getWholeStackTrace(StringBuilder sb, StackTraceElement[] stackTraceArr, int byteRecordLength) 
	{
		try
		{	

		int maxDepth;
		// The depth is the smaller of the setting and the frame count. Example: a setting of 20
		// with 8 frames walks 8, and a setting of 5 with 8 frames walks 5.
		if(NDSettings.ndExceptionCaptureSettings.getStackTraceMaxDepth() > stackTraceArr.length)
		{
			maxDepth = stackTraceArr.length;
		}
		else
		{
			maxDepth = NDSettings.ndExceptionCaptureSettings.getStackTraceMaxDepth();
		}
		for(int i =0; i< maxDepth; i++)
		{
			String clasName = stackTraceArr[i].getClassName();
			String methodName = stackTraceArr[i].getMethodName();
			sb.append(clasName);
			sb.append('.');
			sb.append(methodName);
			sb.append('(');
			// getFileName may return null, and StringBuilder then writes "null".
			sb.append(stackTraceArr[i].getFileName());
			sb.append(':');
			sb.append(stackTraceArr[i].getLineNumber());
			sb.append(')');

			//now get the JUID value for the current class.
			String juid = null;
			if(NDSourceCodeManager.isCodeCapturingEnabled())
				juid = NDSourceCodeManager.getJUIDForCurrentClass(clasName);
			if(null != juid)
			{
				if(NDSourceCodeManager.exSrcTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: JUID : " + juid + " className : "+ clasName);

				sb.append(TYPE_JUID_STR).append(juid);

					if(NDSourceCodeManager.isCodeCapturingForClassVarEnabled())
					{
						handleClassLocalVarsAndMethodParameters(sb, clasName, methodName);
					}
					if(NDSourceCodeManager.isCodeCapturingForThreadLocalsEnabled())
					{
						handleThreadLocals(sb);
					}
				
			}
			sb.append(TYPE_STACK_TRACE);

			// The check is made only after a whole frame, so the builder can exceed the array; the
			// copy in dumpExceptionRecords trims the excess.
			if(sb.length() > byteRecordLength)
				return true;
		}
		return true;
		}
		catch(Exception e) {
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "getWholeStackTrace", "Exception occured in getWholeStackTrace.....", e);
		  return false;
		}
	}	

	
	//appends the values held in the current thread's thread locals.
	private static void handleThreadLocals(StringBuilder sb)
	{
		  // Reads the current thread's ThreadLocalMap by reflection: the Thread field
		  // threadLocals, its table array, and each entry's value field. The two JDK class objects
		  // are cached in classNameToLoaderMap after the first Class.forName. Any failure, such as
		  // a thread with no thread-local map or reflective access refused by module rules, is
		  // swallowed, and then nothing is appended.
		  try{
			  	if(NDSourceCodeManager.exSrcTraceLevel > 1){
			  		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleThreadLocals called.");
			  	}
			  
			  	Class localMapClass = null;
			  	Class localMapEntryClass = null;    
			  	
			  	try{
			  		// A lookup that fails, or a mapped object of another type, is ignored; the
			  		// class is then loaded by name and stored again.
			  		localMapClass = (Class) NDSourceCodeManager.classNameToLoaderMap.get(CLASS_THREAD_LOCAL_MAP);  
				}catch(Exception e){}
			  	if(null == localMapClass){
			  		localMapClass = Class.forName(CLASS_THREAD_LOCAL_MAP);
			  		NDSourceCodeManager.classNameToLoaderMap.put(CLASS_THREAD_LOCAL_MAP, localMapClass);
			  	}
			  	
			    try{
			    	localMapEntryClass = (Class) NDSourceCodeManager.classNameToLoaderMap.get(CLASS_THREAD_LOCAL_MAP_ENTRY);
			    }catch(Exception e){}
			    if(null == localMapEntryClass)
			    {
			    	localMapEntryClass = Class.forName(CLASS_THREAD_LOCAL_MAP_ENTRY);
			    	NDSourceCodeManager.classNameToLoaderMap.put(CLASS_THREAD_LOCAL_MAP_ENTRY, localMapEntryClass);
			    }
			    // threadLocals is a private field of Thread, so setAccessible is required before
			    // it can be read.
			    Field field = Thread.class.getDeclaredField(CLASS_THREAD_LOCAL);
		        field.setAccessible(true);
		         
		        Field valueField = localMapEntryClass.getDeclaredField(FIELD_VALUE);
		        valueField.setAccessible(true);
		         
		        Object map = field.get(Thread.currentThread());
		        Field table = localMapClass.getDeclaredField(FIELD_TABLE);
		        
		        table.setAccessible(true);
		         
		        Object tableArray = table.get(map);
		         
		        // Table slots may be null, and only entries with a non-null value are written.
		        int length = Array.getLength(tableArray);
		        int count=0;
		        String name = CONST_BLANK;
	            for(int i=0; i<length; i++){
	               Object entry = Array.get(tableArray, i);
	               Object value = null;
	               String valueClass = null;
	               if(entry != null){
	                  value = valueField.get(entry);
	                  if(value != null)
	                  {
	                	  valueClass = value.getClass().getName();
	                	  String valueClassID = handleDataType(valueClass);
	                	  String innerObjStrs = CONST_BLANK;
	                	  // Codes from handleDataType are one or two characters long, so a longer
	                	  // id is an unmatched class name whose fields can be expanded.
	                	  if(NDSourceCodeManager.isCodeCapturingForInsideObjectsEnabled() && valueClassID.length() > 2){
	                		  try{
	                		  	innerObjStrs = handleInnerObjValues(valueClassID, valueClass, value, false, null);
	                		  }catch(Exception ee){}
	                	  }
	                	  
	                	  // value now holds the encoded, possibly truncated text, followed by %3A
	                	  // and its original length.
	                	  value = handleLargerStrings(value.toString());
	                	  
	                	  if(innerObjStrs.equals(CONST_BLANK)){
	                		  // Each entry is written as type id, %3A, value, %3A, length, %2C;
	                		  // with expanded fields, a further %3A and a parenthesised field list
	                		  // come before the comma. Example: an Integer holding 42 gives
	                		  // "4%3A42%3A2%2C".
	                		  name = name +valueClassID+ CONST_COLLON+value+CONST_COMMA;
	                	  }
	                	  else{
	                		  name = name +valueClassID+ CONST_COLLON+value+CONST_COLLON + CONST_OBJ_START +innerObjStrs+ CONST_OBJ_END +CONST_COMMA;
	                	  }
	                	  count++;  
	                  }
	               }
	            }
	            // The three characters dropped are the trailing %2C, and the list is wrapped in
	            // square brackets after the %44 marker.
	            if(count > 0){
	            	sb.append(TYPE_THREAD_LOCAL_VARS);
	            	sb.append('[');
	            	sb.append(name.substring(0, name.length()-3));
	            	sb.append(']');
	            	name = CONST_BLANK;
	            }
		    }
			  catch(Exception e){
		  }           
	}

	/**
	 * Renders an object's declared fields as name%3Ytype%3Yvalue%3Ylength, joined by %2Y inside
	 * braces. Class names starting with java., sun., com.sun., weblogic. or [Ljava. give just
	 * "Name{}". Object arrays repeat the rendering for each non-null element as
	 * "Elem_index_length{...}", joined by %2X. Fields that fail to read are skipped.
	 */
	private static String handleInnerObjValues(String valueClassID, String valueClass, Object value, boolean useProvidedClass, Class providedClass) throws IllegalArgumentException, IllegalAccessException, Exception
	{
		String result = CONST_BLANK;
		if(valueClass.startsWith("java.") || valueClass.startsWith("sun.") || valueClass.startsWith("com.sun.") || valueClass.startsWith("weblogic.") || valueClass.startsWith("[Ljava.")){
			if(NDSourceCodeManager.exSrcTraceLevel > 2){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring current class : " + valueClass);
			}
			result = valueClass+"{}";
		}
		else if(valueClass.startsWith(CONST_ARRAY)) //for current objects of type array.
		{
			// For an object array name such as "[Lpkg.Foo;", the characters from index 2 up to the
			// final ';' give "pkg.Foo".
			String elementClassName = valueClass.substring(2,valueClass.length()-1);
			int length = Array.getLength(value);
			int cnt = 0;
			if(NDSourceCodeManager.exSrcTraceLevel > 2){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "current Array object is : " + elementClassName + " length : " + length);
			}
			for(int i =0; i<length; i++){
				Object currObj = Array.get(value, i);
				if(null != currObj)
				{
					try
					{						
						result = result + elementClassName + "_" + i + "_" + length + "{";
						Field[] allFields = currObj.getClass().getDeclaredFields();
						int fieldIndex = 0;
						int successCount = 0;
						for(Field each : allFields){
							each.setAccessible(true);
							try{
								result = result+ each.getName() + CONST_COLLON_OBJ + handleDataType(each.getType().getName()) + CONST_COLLON_OBJ + handleLargerStrings(findValue(currObj, currObj.getClass(), each.getType().getName(), each, each.getName()), CONST_COLLON_OBJ) + CONST_COMMA_OBJ;
								successCount++;
							}catch(Exception aq){}
							fieldIndex++;
						}
						// A successCount above 0 means a trailing %2Y exists to strip, and the
						// element is then closed with "}%2X".
						if(successCount > 0)
							result = result.substring(0, result.length()-3) + "}%2X";
						else
							result = result + "}%2X"; 
						cnt++;
						
					}catch(Exception eq){
						
					}
				}
			}
			// Drops the final %2X. With no non-null elements, the result stays empty and is
			// returned at the end.
			if(cnt > 0){
				return result.substring(0, result.length()-3);
			}
			
		}
		else
		{
			try{
				result = valueClass+"{";
				Field[] allFields = null;
				// When the declared type is supplied, its fields are listed, but each value is
				// still looked up by name on value.getClass().
				if(!useProvidedClass)
					allFields = value.getClass().getDeclaredFields();
				else
					allFields = providedClass.getDeclaredFields();
				int fieldIndex = 0;
				int successCount = 0;
				for(Field each : allFields){
					// setAccessible lets private fields be read. A failure on one field is
					// swallowed, so the other fields are still written.
					each.setAccessible(true);
					try{
						result = result+ each.getName() + CONST_COLLON_OBJ + handleDataType(each.getType().getName()) + CONST_COLLON_OBJ + handleLargerStrings(findValue(value, value.getClass(), each.getType().getName(), each, each.getName()), CONST_COLLON_OBJ) + CONST_COMMA_OBJ;
						successCount++;
					}catch(Exception aq){}
					fieldIndex++;
				}
				if(successCount > 0)
					result = result.substring(0, result.length()-3) + "}";
				else
					result = result + "}";
			}catch(Exception eq){
			
			}
		}
		if(NDSourceCodeManager.exSrcTraceLevel > 2){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returnig object values: " + result);
		}
		return result;
	}
	
	/**
	 * Maps a type name to a short code by substring search in a fixed order: Boolean, Character,
	 * Byte, Integer, Short, Long, Double, then StringBuilder before String. Array names get a "["
	 * prefix on the code, and names that match none are returned whole without the prefix.
	 * Examples: "int" gives "4", "[Ljava.lang.Long;" gives "[5", "java.lang.String" gives "7", and
	 * "java.util.List" is returned unchanged.
	 */
	private static String handleDataType(String valueClass){
		if(NDSourceCodeManager.exSrcTraceLevel > 2){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDataType called.");
		}
		String rID = CONST_BLANK;
		if(valueClass.startsWith("["))
		{
			rID = CONST_ARRAY;
		}
		if(valueClass.indexOf(CONST_BOOLEAN) == -1 && valueClass.indexOf(CONST_LOW_BOOLEAN) == -1)
		{
			if(valueClass.indexOf(CONST_CHARACTER) == -1 && valueClass.indexOf(CONST_LOW_CHARACTER) == -1){
				if(valueClass.indexOf(CONST_BYTE) == -1 && valueClass.indexOf(CONST_LOW_BYTE) == -1){
					if(valueClass.indexOf(CONST_INTEGER) == -1 && valueClass.indexOf(CONST_LOW_INTEGER) == -1){
						if(valueClass.indexOf(CONST_SHORT) == -1 && valueClass.indexOf(CONST_LOW_SHORT) == -1){
							if(valueClass.indexOf(CONST_LONG) == -1 && valueClass.indexOf(CONST_LOW_LONG) == -1){
								if(valueClass.indexOf(CONST_DOUBLE) == -1 && valueClass.indexOf(CONST_LOW_DOUBLE) == -1){
									if(valueClass.indexOf(CONST_STRING_BUILDER) != -1){
										return rID + CONST_STRING_BUILDER_ID;
									}
									else if(valueClass.indexOf(CONST_STRING) != -1){
										return rID + CONST_STRING_ID;
									}
									else{
										return valueClass;
									}
								}
								else{
									return rID + CONST_DOUBLE_ID;
								}
							}
							else{
								return rID + CONST_LONG_ID;
							}
						}
						else{
							return rID + CONST_SHORT_ID;
						}
					}
					else{
						return rID + CONST_INTEGER_ID;
					}
				}
				else{
					return rID + CONST_BYTE_ID;
				}
			}
			else{
				return rID + CONST_CHARACTER_ID;
			}
		}
		else
		{
			return rID + CONST_BOOLEAN_ID;
		}
	}
	
	/**
	 * Shortens, encodes and tags one value. Over 64 characters it keeps 64 plus "...", then
	 * URL-encodes with the platform default charset. It then rewrites %2C, %3A and the six markers
	 * to their replacement tokens and appends %3A and the original length. Example: "a,b" becomes
	 * "a%2Zb%3A3", and a 100-character value ends with "...%3A100".
	 */
	private static String handleLargerStrings(String value){
		int length = value.length();
		if(length > MAX_LENGTH_VALUE_STR)
		{
			value = value.substring(0, MAX_LENGTH_VALUE_STR)+CONST_THREE_DOT;
		}
		
		// replaceAll takes a regex, but none of these tokens contains a regex metacharacter, so
		// each is matched literally.
		value = URLEncoder.encode(value).replaceAll(CONST_COMMA, CONST_COMMA_VALUE_REPLACE);
		
		value = value.replaceAll(CONST_COLLON, CONST_COLLON_VALUE_REPLACE);
		
		value = value.replaceAll(TYPE_STACK_TRACE, TYPE_STACK_TRACE_REPLACE);
		value = value.replaceAll(TYPE_CLASS_VAR, TYPE_CLASS_VAR_REPLACE);
		value = value.replaceAll(TYPE_LOCAL_VARS, TYPE_LOCAL_VARS_REPLACE);
		value = value.replaceAll(TYPE_METHOD_ARGS, TYPE_METHOD_ARGS_REPLACE);
		value = value.replaceAll(TYPE_THREAD_LOCAL_VARS, TYPE_THREAD_LOCAL_VARS_REPLACE);
		value = value.replaceAll(TYPE_JUID_STR, TYPE_JUID_STR_REPLACE);
		
		return value+CONST_COLLON+length;
	}
	
	/**
	 * Same as the one-argument form, except that the given separator goes before the length;
	 * handleInnerObjValues passes %3Y.
	 */
	private static String handleLargerStrings(String value, String separator){
		int length = value.length();
		if(length > MAX_LENGTH_VALUE_STR)
		{
			value = value.substring(0, MAX_LENGTH_VALUE_STR)+CONST_THREE_DOT;
		}
		
		value = URLEncoder.encode(value).replaceAll(CONST_COMMA, CONST_COMMA_VALUE_REPLACE);
		
		value = value.replaceAll(CONST_COLLON, CONST_COLLON_VALUE_REPLACE);
		
		value = value.replaceAll(TYPE_STACK_TRACE, TYPE_STACK_TRACE_REPLACE);
		value = value.replaceAll(TYPE_CLASS_VAR, TYPE_CLASS_VAR_REPLACE);
		value = value.replaceAll(TYPE_LOCAL_VARS, TYPE_LOCAL_VARS_REPLACE);
		value = value.replaceAll(TYPE_METHOD_ARGS, TYPE_METHOD_ARGS_REPLACE);
		value = value.replaceAll(TYPE_THREAD_LOCAL_VARS, TYPE_THREAD_LOCAL_VARS_REPLACE);
		value = value.replaceAll(TYPE_JUID_STR, TYPE_JUID_STR_REPLACE);
		
		return value+separator+length;
	}
	
	/**
	 * Looks up an object by dotted class name in classNameToLoaderMap and writes every declared
	 * field of its class after the %41 marker, as name%3Atype%3Avalue%3Alength joined by %2C.
	 * Then, if enabled, method argument types follow, and a bare %43 marker is written for local
	 * variables. If no object is registered under the name, the NullPointerException is swallowed
	 * and nothing is appended.
	 */
	private static void handleClassLocalVarsAndMethodParameters(StringBuilder sb, String clasName, String methodName)
	{
		try
		{
			//based on the class name, get the current class obj.
			clasName = clasName.replaceAll("/", ".");

			Object instance = NDSourceCodeManager.classNameToLoaderMap.get(clasName);

			// Fields come from the runtime class of the mapped object, not from a class looked up
			// by name.
			Class targetClass = instance.getClass();
			
			if(NDSourceCodeManager.exSrcTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat : Class loading is success, class : " + clasName);
			
			Field[] fobjs = targetClass.getDeclaredFields();
			if(NDSourceCodeManager.exSrcTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat : number of fields available : " + fobjs.length);
			
			int count=0;
			String name = "";
			for(Field curr : fobjs)
			{
				try
				{
					curr.setAccessible(true);
					String clsID = handleDataType(curr.getType().getName());
					String innerObjStrs = CONST_BLANK;
					try
					{
						if(NDSourceCodeManager.isCodeCapturingForInsideObjectsEnabled() && clsID.length() > 2)
						{
							// The declared field type is passed in, so the expansion lists that
							// type's fields.
							innerObjStrs = handleInnerObjValues(clsID, curr.getType().getName(), curr.get(instance), true, curr.getType());
						}
					}catch(Exception qq){}
					if(innerObjStrs.equals(CONST_BLANK))
					{
						name = name + curr.getName() + CONST_COLLON + clsID + CONST_COLLON + handleLargerStrings(findValue(instance, targetClass, curr.getType().getName(), curr, curr.getName()))+ CONST_COMMA;

					}
					else
					{
						name = name + curr.getName() + CONST_COLLON + clsID + CONST_COLLON + handleLargerStrings(findValue(instance, targetClass, curr.getType().getName(), curr, curr.getName())) + CONST_COLLON + CONST_OBJ_START +innerObjStrs+ CONST_OBJ_END + CONST_COMMA;
					}
					if(NDSourceCodeManager.exSrcTraceLevel > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat :  updated fields : " + name);
				}catch(Exception e){}
				// count rises even when reading the field failed, so it counts fields tried rather
				// than fields written.
				count++;
			}

			if(count > 0)
			{
				sb.append(TYPE_CLASS_VAR);
				sb.append(name.substring(0,name.length()-3));
				name="";
			}
			
			if(NDSourceCodeManager.isCodeCapturingForArgumentsEnabled())
			{
				handleMethodArguments(targetClass, methodName,sb);
			}
			if(NDSourceCodeManager.isCodeCapturingForLocalVarsEnabled())
			{
				// Only the marker is written; no local variable values are gathered here.
				sb.append(TYPE_LOCAL_VARS);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Writes the parameter type codes of the first declared method with this name that has at
	 * least one parameter, after the %42 marker. Overloads with no parameters are passed over
	 * because count stays 0. Example: foo(int, String) gives "%424%2C7".
	 */
	private static void handleMethodArguments(Class c, String methodName, StringBuilder sb)
	{
		Method[] mthds = c.getDeclaredMethods();
		String name = "";
		int count = 0;
		if(NDSourceCodeManager.exSrcTraceLevel > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat : Number of method for current class : " + mthds.length);
		for(Method m : mthds)
		{
			if(methodName.equals(m.getName()))
			{
				if(NDSourceCodeManager.exSrcTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStat :  targeted method for fetching parameters. methodName : " + methodName);
				//get all parameter types
				Class[] allParameterTypes = m.getParameterTypes();
				for(Class parameterType: allParameterTypes)
				{
					name = name + handleDataType(parameterType.getName())+ CONST_COMMA;
					count++;
				}
				if(count > 0)
				{
					sb.append(TYPE_METHOD_ARGS);
					if(name.length()>3)
						sb.append(name.substring(0,name.length()-3));
					name="";
					return;
				}
			}
		}
	}
	
	/**
	 * Reads the named field from class c on object o and returns it as text. The primitive types
	 * listed use typed getters; byte and everything else go through get and toString. A null
	 * reference value throws a NullPointerException, which callers catch to skip that field.
	 */
	private static String findValue(Object o, Class c, String fieldValType, Field f, String fieldName) throws Exception{
		if(NDSourceCodeManager.exSrcTraceLevel > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "The type : " + fieldValType);
		if(fieldValType.equals("long"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        long val = targetField.getLong(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("short"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        short val = targetField.getShort(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("int"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        int val = targetField.getInt(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("boolean"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        boolean val = targetField.getBoolean(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("float"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        float val = targetField.getFloat(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("double"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        double val = targetField.getDouble(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("char"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        char val = targetField.getChar(o);
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else if(fieldValType.equals("java.lang.String"))
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        String val = targetField.get(o).toString();
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
		else
		{
			Field targetField = c.getDeclaredField(fieldName);
	        targetField.setAccessible(true);
	        String val = targetField.get(o).toString();
	        if(NDSourceCodeManager.exSrcTraceLevel > 2)
	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured value is : " + val);
			return val+"";
		}
	}
	
	/**
	 * Only traces the method name at source trace level above 2 and writes no record.
	 */
	public static void dumpExceptionMethodsName(String methodName)
	{
		if(NDSourceCodeManager.exSrcTraceLevel > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats : related methods for exception record, methodName : " + methodName);
	}

	/**
	 * Entry for exceptions seen around an integration point. With a tier backend name set, it
	 * updates that backend's counters and records the exception with the backend's meta id, type
	 * and subtype, marked as coming from an integration point so no new sequence number is taken.
	 * Without a name, it falls back to dumpExceptionRecord.
	 */
	public static void dumpExceptionRecordlogger(long startTime, Throwable throwableObj)
  {
    if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionRecordlogger() called.");

    // The empty-string test comes first, but "".equals(null) is false, so a null name also reaches
    // the else branch without a NullPointerException here.
    if((!("".equals(NDTransactionManager.getContext().getTierBackendName()))) && (null != NDTransactionManager.getContext().getTierBackendName()))
    {
      try
      {
    	// Elapsed milliseconds since startTime, narrowed to int.
    	int duration = (int)(System.currentTimeMillis() - startTime);

        String backendName = NDTransactionManager.getContext().getTierBackendName();
        if(NDTransactionManager.getContext().isHttpCallOut())
        {
          if(backendName.equalsIgnoreCase("Coherence"))
          {
            ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();

            // in-case there is an exception being thrown by Coherence API then this might be the place that 
        	// we might end up in. 
        	if(cbdObj.isFirstTime)
        	{
        	  // The first-time flag is cleared before the start handler runs, so the call-start
        	  // handling happens once per counters object.
        	  cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
        	}

        	NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);
   
         	// Counters are updated at the backend subtype index after the exception record has
         	// been written.
         	cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true);
          }
          else if(backendName.equalsIgnoreCase("NoSQLDB_CouchDB"))
          {
            ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();

            // in-case there is an exception being thrown by Cloudant API then this might be the place that 
            // we might end up in.
            if(cbdObj.isFirstTime)
            {
              cbdObj.isFirstTime = false;
              NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
            }

            NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);

            cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(), duration, true);
          }
          else
          {
            NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);

            //Incase of Thread Calls, SeqNumber should already be generated, in Non-Thread calls, generating SeqNumber
            if (NDTransactionManager.getContext().getSeqNumberForTierCallOut() == 0) {
              // When no callout number was set, the flowpath's current sequence number is used,
              // and the exception record carries it.
              NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
            }

            NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(NDTransactionManager.getContext().getTierBackendName()), NDTransactionManager.getContext().getSeqNumberForTierCallOut(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true);

            NDSys.appendBackendCallOutInfoIn2RecordError(backendName, duration, NDTransactionManager.getContext().getTierBackendType(), -1, NDTransactionManager.getContext().getTierStartTime(), 0);
          }
        }
        else
        {
          // DB Call Out.
          if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for DB Callout is " + backendName);

          NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);

          // Start of the DB call relative to the flowpath: tier start time minus cavEpochDiffTime
          // minus the flowpath time stamp, then narrowed to int.
          long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime) - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
          int relativeStartTimeInSec = (int)(relativeStartTime);

          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(backendName, relativeStartTimeInSec, duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType());

          // DB callouts use the flowpath's current sequence number directly rather than the tier
          // callout number.
          NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(backendName), NDTransactionManager.getContext().getSeqNum(), NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), true); 
        }
        // Runs only when nothing above threw; after an exception, the callout thread locals are
        // left as they are.
        NDSys.clearAllCalloutThreadLocals();
      }
      catch (Exception e)
      {
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecordLogger", "dumping E record for the Integration point", e);
      }
    }
    else
    {
      try {
        if (NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats:-- dumpExceptionRecordlogger() called for Non backend case.");
        }
        // Without a tier backend, the exception goes through the exception-type check in
        // dumpExceptionRecord with no backend id.
        dumpExceptionRecord(startTime, throwableObj);
      } catch (Exception ex) {
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionRecordLogger", "dumping E -record for the Integration point", ex);
      }
    }
  }

	/**
	 * Writes one meta line: record id, comma, id, comma, then the text passed through
	 * Encoding.escapeHTML, then a newline, into the shared byte array for NDDataDispatcher.
	 * Example: record 32 and id 5 start the line with "32,5,". Empty or whitespace-only text
	 * writes nothing, although the caller has already stored the id in its map.
	 */
	private static void dumpExceptionMetaRecord(int recordId, String exceptionRecord, int exceptionStatId)
	{		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpExceptionMetaRecord called. recordId: " + recordId + " exceptionStat: " + exceptionRecord + " exceptionStatId: " + exceptionStatId);
		try
		{
			if(exceptionRecord.isEmpty())
				return;	

			if(("".equals(exceptionRecord.trim())))
					return;
				
			// This builder is the one dumpExceptionRecords uses, and clearing it here is why
			// callers finish every id lookup before building a 38 record.
			StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
			sb .setLength(0);
			sb.append(recordId).append(',');
			sb.append(exceptionStatId).append(',');
			Encoding.escapeHTML(sb, exceptionRecord);
			int len = sb.length();
			
			if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: Dumping exception meta record for " + recordId + ": " + sb.toString());
		
			byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
			int count = 0;
			// Same truncation as the 38 record: at most one byte less than the array, leaving room
			// for the newline.
			if(len >= byteRecord.length)
				len = byteRecord.length - 1;
			
			for(int i = 0; i < len; i++)
			{
				byteRecord[i] = (byte)sb.charAt(i);
				count++;
			}
			byteRecord[len] = '\n';
			count++;

			NDDataDispatcher.dumpData(byteRecord, count);     
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpExceptionMetaRecord", "Exception occured in dumpExceptionMetaRecord.....", e);
		}
	}
	
	/**
	 * Writes a meta line for every cached entry of the five string maps, each with its existing
	 * id; stack-trace ids are not included. The method is package-private.
	 */
	static void dumpCachedExceptionStats()
	{
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpCachedExceptionStats() called.");
		dumpCachedExceptionRecords(EXCEPTION_CLASS_RECORD_ID, exceptionClassIdMap);
		dumpCachedExceptionRecords(THROWING_CLASS_RECORD_ID, throwingClassIdMap);
		dumpCachedExceptionRecords(THROWING_METHOD_RECORD_ID, throwingMethodIdMap);
		dumpCachedExceptionRecords(EXCEPTION_MESSAGE_RECORD_ID, exceptionMessageIdMap);
		dumpCachedExceptionRecords(EXCEPTION_CAUSE_RECORD_ID, exceptionCauseIdMap);
	}
	
	
	/**
	 * Iterates a live ConcurrentHashMap view. Entries added during the loop may or may not be
	 * written, and concurrent changes raise no exception.
	 */
	private static void dumpCachedExceptionRecords(int recordId, ConcurrentHashMap<String, Integer> exceptionStatMap)
	{		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpCachedExceptionRecords() called, recordId: " + recordId);
		try
		{
			
			if(null == exceptionStatMap)
				return;
			
			Iterator i = exceptionStatMap.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry me = (Map.Entry) i.next();
				dumpExceptionMetaRecord(recordId, String.valueOf(me.getKey()), (Integer)me.getValue());
			}
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpCachedExceptionRecords", "Exception occured in dumpCachedExceptionRecords.....", e);
		}
	}
	
	/**
	 * Replays stack-trace ids in the same way. Each key is written as String.valueOf of the array,
	 * which for an array gives its type and identity hash rather than its frames.
	 */
	private static void dumpCachedStackTrace(int stackTraceRecordId, ConcurrentHashMap<StackTraceElement[], Integer> stackTraceIdMap)
	{		
		if(NDSettings.ndExceptionCaptureSettings.getExceptionCaptureTraceLevel() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionStats: dumpCachedStackTrace() called, recordId: " + stackTraceRecordId);
		try
		{
			
			if(null == stackTraceIdMap)
				return;
			
			Iterator i = stackTraceIdMap.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry me = (Map.Entry) i.next();
				dumpExceptionMetaRecord(stackTraceRecordId, String.valueOf(me.getKey()), (Integer)me.getValue());
			}
		}
		catch(Exception e)
		{
		  NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionStats", "dumpCachedStackTrace", "Exception occured in dumpCachedStackTrace.....", e);
		}
	}
	
}

/*
 * Keeps per-thread flowpath state in ThreadLocals and uses it to record outgoing backend calls and
 * to build the transaction ID handed to the next tier. Each backend handler first checks
 * validateCondition. Some handlers then advance the thread's seqNum, copy it into
 * tlSeqNumberForTierCallOut and pass timing plus a backend name to saveBackendInfoInThreadLocal.
 * getTierCallTrxId joins the first-tier flowpath ID, trxId, a sequence prefix, the sequence number
 * and tlTierBackendName into one string; before that it may mark a slow flowpath as forced through
 * handleForcedFPChain. The static parse methods turn configuration strings into the flags the
 * getters expose, and getBTHeader picks the business transaction header, caching the matched
 * threshold object in tlBTObj for that slow check.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

public class NDSys {
	
	private static boolean enableStatusCodeErrorDetection = false;  //default enable status code error is false
	private static int backendErrorDetectionMode = 3; // Default is 3 : logger and trycatch enabled mode
	private static boolean enableLogger = true; 
	private static boolean enableTrycatch = true; //By default the tryCatch will be enabled 
	private static int captureDocumentForMongodbMode = 0; // Default is 0 : document capture for MongoDB disabled
	/**
	 * Set only by parseAndSetCaptureDocumentForMongo: mode 0 clears it, mode 1 sets it, and any
	 * other value leaves it as it was.
	 */
	public static  boolean captureDocumentForMongodb = false;
	/**
	 * True only when the configured value parses to exactly 1.
	 */
	public static boolean newThreadDumpFormat = false;
	private static long resourceID = 0L;
	
	/**
	 * The initial value is computed lazily, so each thread gets fpCounter's value at the moment it
	 * first calls get, not at class load. getBTHeader treats a depth of 0 as the start of a
	 * request.
	 */
	public static  ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() {
		//initial depth is taken from fpCounter
		protected Integer initialValue() {      
			return fpCounter;
		}
	};
	 /**
	  * Logged beside currentTestRun in the zero-startTime traces, so the thread's run and the
	  * global run can be compared.
	  */
	 public static  ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
			protected Long initialValue() {
				return 0l;
			}
	};
	/**
	 * Empty means the thread has no upstream tier sequence; getTierCallTrxId then uses seqPfx and
	 * increments seqNum, otherwise it puts this value before the current seqNum without
	 * incrementing.
	 */
	public static ThreadLocal<String> prevTierSeq = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return "";
		}
	};
	/**
	 * The prefix is the thread ID, so two threads running at the same time build different
	 * sequence prefixes even when their seqNum values match.
	 */
	public 	static ThreadLocal<String> seqPfx = new ThreadLocal<String>() {
	protected String initialValue() {
		Thread cThread = Thread.currentThread();
		long threadId = cThread.getId();
		// assign seq pfx = threadID
		return String.valueOf(threadId);
	}
	};
	 /**
	  * Per-thread counter, advanced by the Kafka, NuData and HBase handlers and by the
	  * first-sequence branch of getTierCallTrxId.
	  */
	 public 	static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
			protected Long initialValue() {
				return new Long(0);
		}
	 };
	 	/**
	 	 * Null until getBTHeader resolves a pattern-based BT at depth 0; handleForcedFPChain reads
	 	 * its slow threshold and uses 3000 ms while it is null.
	 	 */
	 	public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() {
	 	protected NDBTConfigModel.BTThreashold initialValue() {
	 		return null;
	 	}
	 	};
		/**
		 * Appended as the last field of the tier call ID; left empty, the ID ends with an
		 * underscore.
		 */
		public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>() {
			protected String initialValue() {
				return "";
			}
		};
	 public static long currentTestRun = 0;
	 /**
	  * 0 disables forced chaining, 1 makes setForceFPChain append 'f', and any value above 1
	  * appends 'F'; checkFpIsForcedForComplete accepts only the 'F' form.
	  */
	 public static Integer enableForcedFlowpathChainMode = 1; 
	 public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
			protected Boolean initialValue() {
				return false;
	         }
		};
	 /**
	  * Gates trace output: above 0 for the parse traces, above 1 for the forced-chain traces and
	  * BT header errors.
	  */
	 public static int bciTraceLevel = 0;		
		private static int fpTraceLevel = 0;
		public static ThreadLocal<Integer> tlBackendCallDepth;
		/**
		 * A nonzero value marks a tier callout sequence as already claimed on this thread, and
		 * getTierCallTrxId returns null for it.
		 */
		public static ThreadLocal<Long> tlSeqNumberForTierCallOut;
		
	// Kafka call out: generates the next sequence number for the backend call
		public static void handleHttpKafkabackendCall(String topicName, long startTime, long startTimeInNano)
		{
			// Each handler returns at once when validateCondition fails, before any sequence state
			// changes; the trace is written only above backend trace level 1.
			if(!validateCondition())
			{
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPBackendCall called. Returning as conditions are failed.");
				return;
			}
				
			//Now , here we will start generating the sequence for each backend call.
			seqNum.set(seqNum.get() + 1);
			// While this slot stays nonzero, a getTierCallTrxId call on this thread returns null
			// instead of opening a second sequence.
			tlSeqNumberForTierCallOut.set(seqNum.get());
			// The topic name is passed as the backend name with a fixed KAFKA_ prefix argument,
			// and no resource ID is computed.
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, "KAFKA_", 1, topicName);
		}
		
		
		/**
		 * The sequence number is advanced before the name is built, so if name generation or URL
		 * processing throws, the number is still used up while no backend info is saved.
		 */
		public static void handleHttpNudataBackendCall(String url, long startTime, long startTimeInNano)
		{
			if(!validateCondition())
			{
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHttpNudataBackendCall called. Returning as conditions are failed.");
				return;
			}
			try
			{
				seqNum.set(seqNum.get() + 1);
				tlSeqNumberForTierCallOut.set(seqNum.get());
				
				String backendName = null;
				backendName = NDBackendManager.generateBackendNameForNuDataEndPointAddress(url);
				long resourceID = 0;
				if(null != url)
				{
					StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
					// The builder comes from NDSQLProcessor.sqlRecord and may still hold earlier
					// text, so it is cleared before the escaped URL is written into it.
					sbb.setLength(0);
					escapeHTML(sbb, url);
					String escapeURL = sbb.toString();
					// The escaped URL, not the raw one, is what gets mapped to a resource ID.
					resourceID=checkAndProcessResourceURl(escapeURL);
				}
				saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
			}
			catch(Exception e)
			{
				// A failure drops this callout's backend record and is logged, but nothing is
				// rethrown to the instrumented caller.
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHttpNudataBackendCall", "Ignoring current HTTP Callout, due to exception occurred.", e);
			}
		 }

		// Endeca
			public static String handleENHTTPBackendCallNonEndeca(String hostName, int port,String url, long startTime, long startTimeInNano)
			{
					if(!validateCondition())
					{
						if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
						return null;
					}
					// A zero startTime ends the call with null before any backend record or tier
					// ID is made; the trace carries the flowpath state to show why.
					if(startTime == 0)
					{
						if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0. "
									+ "LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
						return null;
					}
					
					try
					{
						
						String backendResourceURL = url;
						// The backend name comes from host and port only; the URL serves just for
						// the resource ID below.
						String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
						long resourceID = 0;
						if(null != backendResourceURL)
						{
							StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
							sbb.setLength(0);
							escapeHTML(sbb, backendResourceURL);
							String escapeURL = sbb.toString();
							// This writes the local resourceID. With a null url, 0 is saved.
							resourceID=checkAndProcessResourceURl(escapeURL);
						}
						
						// The prefix is joined into the name here, whereas handleENHTTPBackendCall
						// passes HTTP_ as a separate argument.
						backendName = "HTTP_"+backendName;
						saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, 1, backendName);
					}
					catch(Exception e)
					{
						NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
					}
					// Reached even after a caught exception, so the caller can still get a tier ID
					// when saving backend info failed. This handler does not advance seqNum
					// itself; numbering is left to getTierCallTrxId.
					String tierCalltrxID = getTierCallTrxId();
					
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: "+tierCalltrxID);

					return tierCalltrxID;
			}
			
		// Endeca
		public static String handleENHTTPBackendCall(String hostName, int port, long startTime, long startTimeInNano)
		{
			
				if(!validateCondition())
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as conditions are failed.");
					return null;
				}
				if(startTime == 0)
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. Returning as startTime is found 0. "
								+ "LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
					return null;
				}
				
				try
				{
					String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
					// Passes the HTTP_ prefix and the name separately, with no resource ID.
					saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, backendName);
				}
				catch(Exception e)
				{
					NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCall", "Exception while generating backend name for Endeca. Ex - ", e);
				}
				String tierCalltrxID = getTierCallTrxId();
				
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCall called. tierCalltrxID: "+tierCalltrxID);
				
				return tierCalltrxID;
		}
		// Endeca
		public static void handleENHTTPBackendCallAtExit(String hostName, int port, long startTime, long startTimeInNano)
		{
				if(!validateCondition())
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCallAtExit called. Returning as conditions are failed.");
					return;
				}
				if(startTime == 0)
				{
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleENHTTPBackendCallAtExit called. Returning as startTime is found 0. "
								+ "LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
					return;
				}
			
				try
				{
					String backendName = NDBackendManager.generateBackendNameForEndeca(hostName, port);
					// The exit variant records backend info through the AtExit save only and never
					// builds a tier call ID.
					saveBackendInfoInThreadLocalAtExit(startTime, startTimeInNano, "HTTP_", 1, backendName);
				}
				catch(Exception e)
				{
					NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleENHTTPBackendCallAtExit", "Exception while generating backend name for Endeca. Ex - ", e);
				}
		}
	
	/**
	 * Any positive integer enables detection; 0, negatives and unparsable text disable it.
	 * Example: "2" enables, "abc" logs an error and disables.
	 */
	public static void parseAndSetStatusCodeErrorDetectionMode(String value)
	{
		try
		{
			int param = Integer.parseInt(value);
			if(param > 0)
			{
				enableStatusCodeErrorDetection = true;
			}
			else
			{
				enableStatusCodeErrorDetection = false;
			}
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetStatusCodeErrorDetectionMode | Unable to set parseAndSetStatusCodeErrorDetectionMode mode. Passed value by user : " + value);
			enableStatusCodeErrorDetection = false;
		}
	}
	
	/**
	 * Mode values map to two flags: 0 neither, 1 logger only, 2 try-catch only, 3 both. Values
	 * outside 0 to 3 are stored but leave both flags as they were.
	 */
	public static void parseAndSetBackendErrorDetectionMode(String value)
	{
		try
		{
			backendErrorDetectionMode = Integer.parseInt(value);
			switch(backendErrorDetectionMode)
			{
				case 0:
				{	
						enableLogger   = false;
						enableTrycatch = false;
						break;
				}
				case 1:
				{
						enableLogger   = true;
						enableTrycatch = false;
						break;
				}
				case 2:
				{
						enableLogger   = false;
						enableTrycatch = true;
						break;
				}
				case 3:
				{
						enableLogger   = true;
						enableTrycatch = true;
						break;
				}
			}
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetBackendErrorDetectionMode | Unable to set parseAndSetBackendErrorDetection mode. Passed value by user : " + value);
			backendErrorDetectionMode = 3;
		}
	}
	
	/**
	 * Only 0 and 1 change captureDocumentForMongodb; other integers are stored in the mode field
	 * without touching the flag.
	 */
	public static void parseAndSetCaptureDocumentForMongo(String value)
	{
		try
		{
			captureDocumentForMongodbMode = Integer.parseInt(value);
			switch(captureDocumentForMongodbMode)
			{
				case 0:
				{
					captureDocumentForMongodb = false;
					break;
				}
				case 1:
				{
					captureDocumentForMongodb   = true;
					
				}
			}
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetCaptureDocumentForMongo | Unable to set parseAndSetCaptureDocumentForMongo mode. Passed value by user : " + value);
			captureDocumentForMongodbMode = 0;
		}
		
	}
	public static void parseAndSetThreadDumpFormatValue(String value) {
		try {
			// Only exactly 1 enables the new format; a parse failure is logged and the previous
			// value is kept.
			newThreadDumpFormat = (Integer.parseInt(value) == 1) ? true : false;
		}
		catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetThreadDumpFormatValue | Unable to set parseAndSetThreadDumpFormatValue mode. Passed value by user : " + value);
		}
	}
	
	public static boolean isEnableStatusCodeErrorDetection()
	{
		return enableStatusCodeErrorDetection;
	}
	
	public static boolean isEnableLoggerMode()
	{
		return enableLogger;
	}
	
	public static boolean isEnableTrycatchMode()
	{
		return enableTrycatch;
	}
	
	 /**
	  * Saves no backend record and does not advance seqNum; it only returns the tier ID, or null
	  * when validation fails.
	  */
	 public static	String handleSOAPHTTPBackendCall(){
			if(!validateCondition())
			{
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSOAPHTTPBackendCall called. Returning as conditions are failed.");
				return null;
			}
			
			String tierCalltrxID = getTierCallTrxId();
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSOAPHTTPBackendCall called. tierCalltrxID: "+tierCalltrxID);
			
			return tierCalltrxID;
	}
	
		public static void handleHbaseBackendCall(String tableName,long startTime,long startTimeInNano){
			
			if(!validateCondition())
			{
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHbaseBackendCall called. Returning as conditions are failed.");
				return;
			}
			
			if(startTime == 0)
			{
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHbaseBackendCall called. Returning as startTime is found 0. "
							+ "LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
				return;
			}
			
			// HBase calls advance the sequence the same way as Kafka before the table name is
			// turned into a backend name.
			seqNum.set(seqNum.get() + 1);
			tlSeqNumberForTierCallOut.set(seqNum.get());
			
			String backeName= NDBackendManager.generateHbaseBackendName(tableName);
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backeName, 7);
		}
	/** Methods Added to support the New GLobal Flowpath Dump Mode**/
		public static void parseForcedFPChainMode(String val)
		{
				try{
					// Integer.decode also accepts hex and octal forms, so "0x2" gives 2 and "010"
					// gives 8; an invalid value is logged and the old mode kept.
					enableForcedFlowpathChainMode = Integer.decode(val);
					if(bciTraceLevel > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableForceDumpModeForFP "+enableForcedFlowpathChainMode);
				}catch(Exception e)
				{
					NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set FORCE DUMP FLOWPATHS due to invalid value : "+val, e);
				}
			
		}
		public static void parseFPTraceLevel(String val)
		{
			try
			{
				// Same decode rules as parseForcedFPChainMode; a bad value keeps the previous
				// level.
				fpTraceLevel = Integer.decode(val);
				if(bciTraceLevel > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for fpTraceLevel "+fpTraceLevel);
			}
			catch(Exception e)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set FORCE DUMP FLOWPATHS due to invalid value : "+val, e);
			}
		}
		
	/**
	 * Marks the thread's first-tier flowpath ID as forced by appending a suffix, returning true
	 * only when the suffix was stored. Example: mode 2 with "4711" stores "4711F", mode 1 stores
	 * "4711f".
	 */
	public static	boolean setForceFPChain(String fpID) {
		if(enableForcedFlowpathChainMode > 0){
			// A null or empty ID cannot carry a marker, so nothing is stored.
			if(fpID == null || fpID.equals("")){
				if(bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Unable to process for firstFP, as it is either null of blank yet.");
				return false;
			}
			try{
				if(bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before setting First Tier ID is "+tlFirstTierFPID.get());
				if(enableForcedFlowpathChainMode >1){ //if enableForcedFlowpathChainMode > 1 then set forceFPChain 'F'  else 'f'
						tlFirstTierFPID.set(fpID+'F');
				}else
					tlFirstTierFPID.set(fpID+'f');
					if(bciTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After setting First Tier ID is "+tlFirstTierFPID.get());
			}catch(Exception e){
				NDListener.logBCIError(Server.TestRunIDValue, "ndsYS", "checkIfForceFlowpathDump", "Unable to checkAndSetForceFPChain due to exception.", e);
				return false;		
			}
			return true;
		}
		else{
			if(bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Still ForceDumpFP is disbled so returning false.");
			return false;
		}
	}
	/**
	 * Detects either marker from setForceFPChain by the last character; null or empty input throws
	 * inside and is caught, giving false.
	 */
	public static    boolean checkFpIsAlreadyForced(String fpID){
		try{
			int lastIndex = fpID.length() - 1; 
			char lastChar = fpID.charAt(lastIndex);
			if(lastChar == 'f' || lastChar == 'F'){
				return true;
			}
			else
			    return false;
		}catch(Exception e){
			return false;
		}
		
		
	}
	/**
	 * Like checkFpIsAlreadyForced but accepts only the uppercase marker, which is set when the
	 * mode is above 1.
	 */
	public static boolean checkFpIsForcedForComplete(String fpID){
		try{
			int lastIndex = fpID.length() - 1; 
			char lastChar = fpID.charAt(lastIndex);			
				if(lastChar == 'F'){
					return true;
				}
				else
				    return false;
		}catch(Exception e){
			return false;
		}
		
		
	}
	/**
	 * Builds the ID sent to the next tier as [firstTierFPID_]trxId_prefix.seq_backendName, or
	 * returns null when a sequence is already claimed or anything throws.
	 */
	static public String getTierCallTrxId(){
		try {
			// Once the ID carries a marker the slow-flowpath test is skipped, so it runs only
			// until it first marks the ID.
			if(!checkFpIsAlreadyForced(tlFirstTierFPID.get())){
				handleForcedFPChain();
			}
		} catch (Exception e2) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getTierCallTrxID", "Exception occured from handleForceDumpFlowpathCase.", e2);
		}
		try{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getTierCallTrxId called. Backend depth: " + tlBackendCallDepth.get() + " tier seq number: " + tlSeqNumberForTierCallOut.get() + " seq number: " + seqNum.get());
			
			if(tlSeqNumberForTierCallOut.get() != 0){//if not top level
				return null;
			}
			// The slot is claimed at once; in the first-sequence branch it is then overwritten
			// with the incremented number.
			tlSeqNumberForTierCallOut.set(seqNum.get());
			
			// Example: trxId 123, thread 42, seqNum 4 and backend name HTTP_h give
			// "123_42.5_HTTP_h"; with tlFirstTierFPID "99F" it becomes "99F_123_42.5_HTTP_h".
			if(prevTierSeq.get().equals("")){//if first seq
				seqNum.set(seqNum.get() + 1);//increase seq number
				tlSeqNumberForTierCallOut.set(seqNum.get());//set tier call outs parent seq number
				
				if(tlFirstTierFPID.get().equals("")){
					return (trxId.get()+"_"+seqPfx.get()+"."+seqNum.get()+"_"+tlTierBackendName.get());
				}
				else{
					return (tlFirstTierFPID.get()+"_"+trxId.get()+"_"+seqPfx.get()+"."+seqNum.get()+"_"+tlTierBackendName.get());
				}
			}else{//if not first sequence
				// With an upstream sequence such as "7" the number is not incremented: seqNum 4
				// gives "123_7.4_HTTP_h".
				if(tlFirstTierFPID.get().equals("")){
					return (trxId.get()+"_"+prevTierSeq.get()+"."+seqNum.get()+"_"+tlTierBackendName.get());
					
				}
				else{
					return (tlFirstTierFPID.get()+"_"+trxId.get()+"_"+prevTierSeq.get()+"."+seqNum.get()+"_"+tlTierBackendName.get());
					
				}
			}		
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getTierCallTrxId", "Retruning null, due to exception coming.", e);
			return null;
		}		
	}
	/**  Methods Added for the New GLobal Dump Mode**/
	
	 static public void handleForcedFPChain(){
		if(bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting handleForcedFPChain process.");
		
		// Elapsed time of the current flowpath: the wall clock is shifted by
		// Server.cavEpochDiffTime before the stored start stamp is subtracted. Example: shifted
		// now 10,000 and start 6,500 gives 3,500.
		long timetaken=System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get(); 
		
		// Setting slowThreshold to be default threshold of 3000 MS.
		long slowThresold=3000;

		// If the threshold lookup throws, for instance when getThresholds returns null, the 3000
		// ms default stays.
		if(null!=tlBTObj.get()){
			try{
				slowThresold = tlBTObj.get().getThresholds().getSlowThresholds();
			}catch(Exception e){

			}
		}

		if(bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After geeting thresold values, slowthresold is found as " +slowThresold);

		// At or above the threshold the first-tier ID is marked: 3,500 against 3,000 marks it,
		// 2,999 does not.
		if(timetaken >= slowThresold){
			if(bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since current fp duration is more than slow thresold value : " + slowThresold + " , moving for checkAndSetForcedFPChain method.");
			setForceFPChain(tlFirstTierFPID.get());
		}
	}
	/**
	 * Empty means no first-tier flowpath ID; getTierCallTrxId then omits the leading field, and
	 * the forced-chain checks treat it as unmarked.
	 */
	public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() {
		protected String initialValue() {
			return "";
		}
	};
	//returns the BT header name for the current request
	public static String getBTHeader(String httpMethod, String parameters, String uri) {
		try {
			// At depth 0 a new request starts on this thread, so a BT object cached by an earlier
			// request on the same thread is dropped first.
			if (0 == NDSys.tlServiceMethodDepth.get()) {
				tlBTObj.remove();
			}
	
			// When Server.InstrumentationBusy is false, the header is "NA".
			if (!Server.InstrumentationBusy)
				return "NA";

			if (NDBTRuleExecutor.isPatternBasedNamingOn == true){
				
				// The URL lookup runs only at depth 0; nested calls reuse the object cached in
				// tlBTObj.
				if (NDSys.tlServiceMethodDepth.get() == 0) {
					checkFPGenMode(uri, parameters);
					// The BT ID comes from the flowpath generator's thread-local URL and
					// parameters, read after checkFPGenMode runs.
					int id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(NDFlowpathGenerator.tlURL.get(), NDFlowpathGenerator.tlURLParameters.get(), httpMethod);
					NDBTConfigModel.BTThreashold btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);
					tlBTObj.set(btObj);
				}
				
				// A missing object or header name falls through to "NA".
				if (tlBTObj.get() != null && tlBTObj.get().getBtHeaderName() != null) {
					return tlBTObj.get().getBtHeaderName();
				}
			}
			else
				return NDBTRuleExecutor.getGlobalRule().getBtHeader();
		} catch (Exception ex) {
			// Errors are logged only above trace level 1, and the header falls back to "NA".
			if(NDSys.bciTraceLevel>1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getBTHeader", "getting...error in getBTHeader", ex);
		}
		return "NA";
	}
}

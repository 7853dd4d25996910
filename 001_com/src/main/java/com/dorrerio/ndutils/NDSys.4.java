package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Static state of the agent, helpers that save backend callout information into
 * the thread-local context, and parsers for runtime configuration strings.
 */
public class NDSys {
	private static UUID jvmUUid;
	private static String newline;
	private static int generateExceptionPct = 0;
	private static String methodForException = "";
	private static int exceptionType = 0;
	private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";
	
	private static long resourceID = 0;
	public static  HashSet<String> autoGlobalInstrClassList = new HashSet<String>();
	// True only when the configured value is 1.
	// Default it is false.
	private static boolean removeRetainchanges = false;
	// True only when the configured value is 1.
	// Default it is false.
	public  static boolean addObjectInQueryForClodant = false;
	
	// True only when the configured value is 1.
	// Default it is false.
	public  static boolean isDumpOnlyMethodExitInFP = false;
	 
	// True only when the configured value is 1.
	// Default it is false.
	public  static boolean isMethodResponseTimeFilter = false;
	private static int normalResponseTimeFilter = 1;
	private static int slowVerySlowResponseTimeFilter = 20;
	
		// True only when the configured value is 1.
		// Default it is false.
		public  static boolean isMethodCallStackTrace = false;
		private static int methodCallStackTraceThreshold = 5;
		public static int methodCallStackTraceCount = 5;
		
		public static int maxStackTracePerTranx = 5;
		public static int maxDurationBetweenStackTrace = 10;
		public static boolean dumpCalloutMethodOnly = false;
		
	
        public static boolean enableAutoDetectPlayEntryPoint = false;
		public static List<String> playEntryPoints = new ArrayList<String>();
		public static boolean isruntimechangeforplay = false;
		public static boolean isretransform = true;
		
	/**
	 * Default cap of 10000 sequence numbers per flowpath.
	 */
	private static Long maxSeqNumberForEveryFlowpath = 10000L;
	public static String tierServerAppString;
	private static boolean autoSensorUpgradationAtRunTime;
	public static boolean DumpSQLAtRunTimeFlag;
	private static String ndHomePath;
	private static String jbossDeployDir;
	public static float bciInstrSessionPctVal;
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
	private static int cloudantBackendMode;
	private static int heartbeatLogMode;
	public static ThreadMXBean threadMXBeanObj;
	public static int enableFPCpuTime;
	public static int enableCpuTime;
	public static boolean captureChildFPCPUTime;
	public static int enableMethodBreakDownTime;
	public static int enableFPMethodBreakDownTime;
	public static boolean captureChildFPMethodBreakDownTime;
	public static List<NDLoggerInfo> logInfoList;
	
	static {
		// A random id is generated once per class load, so it identifies this agent instance
		// within the JVM.
		jvmUUid = UUID.randomUUID();
		newline = System.getProperty("line.separator");
		tierServerAppString = "NA,NA,NA";
		DumpSQLAtRunTimeFlag = true;
		bciInstrSessionPctVal = 100.0F;
		bciTraceLevel = 1;
		// 10485760 bytes is 10 MB.
		bciTraceMaxSize = 10485760;
		bciTraceMaxCount = 5;
		entryMethodMaxDepth = 9999;
		logLevelOneFpMethod = false;
		targetIdleCountOnControlConnection = 10L;
		// 120000 ms is two minutes.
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
		cloudantBackendMode = 2;
		heartbeatLogMode = 0;
		threadMXBeanObj = ManagementFactory.getThreadMXBean();
		enableFPCpuTime = 0;
		enableCpuTime = 0;
		captureChildFPCPUTime = false;
		enableMethodBreakDownTime = 0;
		enableFPMethodBreakDownTime = 0;
		captureChildFPMethodBreakDownTime = false;
		logInfoList = new ArrayList<NDLoggerInfo>();
	}
	
	/**
	 * Per-instance holder for the same exception-generation settings that also exist as static
	 * fields in the enclosing class.
	 */
	static class NDExceptionListFields{
		
		private int generateExceptionPct = 0;
		private String methodForException = "";
		private int exceptionType = 0;
		private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

		public int getgenerateExceptionPct() {
			return generateExceptionPct;
		}

		public void setgenerateExceptionPct(int generateExceptionPct) {
			this.generateExceptionPct = generateExceptionPct;
		}

		public String getmethodForException() {
			return methodForException;
		}

		public void setmethodForException(String methodForException) {
			this.methodForException = methodForException;
		}

		public int getexceptionType() {
			return exceptionType;
		}

		public void setexceptionType(int exceptionType) {
			this.exceptionType = exceptionType;
		}

		public String getexceptionMessage() {
			return exceptionMessage;
		}

		public void setexceptionMessage(String exceptionMessage) {
			this.exceptionMessage = exceptionMessage;
		}
	}
	
	public static Long getMaxSeqNumberForEveryFlowpath() {
		return maxSeqNumberForEveryFlowpath;
	}

	public static void setMaxSeqNumberForEveryFlowpath(Long maxSeqNumberForEveryFlowpath) {
		NDSys.maxSeqNumberForEveryFlowpath = maxSeqNumberForEveryFlowpath;
	}
	/**
	 * The resource id stays 0 when the URI is null. Otherwise the escaped URL text is registered
	 * and its id is stored with the callout.
	 */
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, URI uri){
		try {
			String backendResourceURL = null;
			
			String backendName = prefix + NDBackendManager.generateHttpBackendName(uri);
			if(uri != null){
				backendResourceURL = uri.toString();
			}
			long resourceID = 0;
			if (null != backendResourceURL) {
				// Reuses the context's SQL record builder as scratch space, so it is cleared
				// before use and its prior content is lost.
				StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
				sbb.setLength(0);
				com.dorrerio.commons.Encoding.escapeHTML(sbb, backendResourceURL);
				String escapeURL = sbb.toString();
				resourceID = checkAndProcessResourceURl(escapeURL);
			}
			// Any exception, including one from name generation, drops this callout and logs it;
			// nothing is saved.
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID,backendType, backendName);

			
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception in generating backendName.", e);
		}

	}

    /**
     * Saves the callout first, then sets the subtype on the same thread context.
     */
    private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, int type,
            long subType) {
        saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, type);
        NDTransactionManager.getContext().setBackendSubType(subType);
    }

	/**
	 * The prefix is prepended to the backend name before delegating; a null prefix gives a name
	 * starting with "null".
	 */
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String backendName) {
		
		try {
			backendName = prefix + backendName;
			
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
		}
		
	}

	
	private static void saveBackendInfoInThreadLocalAtExit(long startTime, long startTimeInNano, String prefix, int backendType, String backendName) {
		try {
			backendName = prefix + backendName;
			 saveBackendInfoInThreadLocalAtExit(startTime, startTimeInNano, backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
		}
		
	}
	
	private static void saveBackendInfoInThreadLocal( String prefix, int backendType, String backendName) {
		
		try {
			backendName = prefix + backendName;
			
			saveBackendInfoInThreadLocal(backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
		}
		
	}
	
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String host, int port) {
		try {
			String backendName = prefix + NDBackendManager.generateHttpBackendName(host, port);
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, backendType);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving threadLocal with host,port,start time and backendType.", e);
		}

	}
	
	/**
	 * Builds the URL from scheme, host and port, then names the backend from it. When the URL is
	 * null, the resource id stays 0.
	 */
	private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String host, int port, String scheme) {
		try {
			String url = convertToURLFromHostAndPort(scheme, host, port);
			String backendName = prefix + NDBackendManager.generateHttpBackendName(url, host, port);
			long resourceID = 0;
			if (null != url) {
				StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
				sbb.setLength(0);
				com.dorrerio.commons.Encoding.escapeHTML(sbb,url);
				String escapeURL = sbb.toString();
				resourceID = checkAndProcessResourceURl(escapeURL);
			}
			saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving threadLocal with host,port,scheme and prefix.", e);
		}

	}
	
	/**
	 * Only the integer 1 enables the flag. A non-numeric value leaves the previous setting and
	 * logs an error.
	 */
	public static void parseAndSetAddObjectInQueryForCloudant(String value) {
      try{
    	  addObjectInQueryForClodant = Integer.parseInt(value) == 1;
      }catch (Exception e){
    	  NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetAddObjectInQueryForCloudant | Unable to set parseAndSetAddObjectInQueryForCloudant mode. Passed value by user : " + value);
      }
	}

	public static void parseAndSetDumpOnlyMethodExitInFP(String value) {
		try {
			isDumpOnlyMethodExitInFP = Integer.parseInt(value) == 1;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetDumpOnlyMethodExitInFP | Unable to set parseAndSetDumpOnlyMethodExitInFP mode. Passed value by user : " + value);
		}
	}
	
	public static void parseAndSetRemoveRetainChanges(String value) {
		try{
    	     removeRetainchanges = Integer.parseInt(value) == 1;
    	     if (getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys : parseAndSetRemoveRetainChanges, autoGlobalInstrClassList ,Size before transforming : " + autoGlobalInstrClassList.size());	
    	     // Classes are retransformed only when the flag is 1 and the set is non-empty. The set
    	     // is replaced afterwards, so the same classes are not retransformed again.
    	     if (autoGlobalInstrClassList.size() > 0 && removeRetainchanges) {
    	    	 NDAutoInstrumentation.retransformClasses(autoGlobalInstrClassList);
    	    	 if (getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "NDSys : parseAndSetRemoveRetainChanges, Retransform classes from autoGlobalInstrClassList ,Total Classes retransformed " + autoGlobalInstrClassList.size());	
    	    	 autoGlobalInstrClassList = new HashSet<String>();
    	     }
	    }catch (Exception e){
	    	  NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetRemoveRetainChanges | Unable to set parseAndSetRemoveRetainChanges mode. Passed value by user : " + value);
	      }
	}

	public static void parseAndSetMethodResponseTimeFilter(String value) {
		try{
			 	// Expects three fields separated by "%20": enable flag, normal threshold,
			 	// slow/very-slow threshold. Example: "1%2010%2050" enables the filter with 10 and
			 	// 50.
			 	String[] arrValue = value.split("%20");
	    	     isMethodResponseTimeFilter = Integer.parseInt(arrValue[0]) == 1;
	    	     normalResponseTimeFilter = Integer.parseInt(arrValue[1]);
	    	     slowVerySlowResponseTimeFilter = Integer.parseInt(arrValue[2]);
	    	     // The slow threshold must not be below the normal one. When it is, both revert to
	    	     // 1 and 20, but the enable flag parsed above stays as set.
	    	     if(slowVerySlowResponseTimeFilter < normalResponseTimeFilter){
	    	    	 NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetMethodResponseTimeFilter | slowVerySlowResponseTimeFilter can not be less than normalResponseTimeFilter, Unable to set parseAndSetMethodResponseTimeFilter mode. Passed value by user : " + value);
	    	     normalResponseTimeFilter = 1;
				 slowVerySlowResponseTimeFilter = 20;    	    	     
	    	     }
		    }catch (Exception e){
		    	 // A missing field or a non-number resets both thresholds to their defaults. The
		    	 // enable flag keeps whatever was parsed before the failure.
		    	 if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetMethodResponseTimeFilter | Unable to set parseAndSetMethodResponseTimeFilter mode. Passed value by user : " + value);
		    	 normalResponseTimeFilter = 1;
				 slowVerySlowResponseTimeFilter = 20;
		      } 
		}
	
	public static void parseAndSetMethodCallStackTrace(String value) {
		try{
			  // Six "%20"-separated fields are read. split always returns at least one element, so
			  // the length check never fails; a shorter string throws on a missing index after
			  // earlier fields are already assigned.
			  String[] arrValue = value.split("%20");
			  if(arrValue.length > 0){	
	    	     isMethodCallStackTrace = Integer.parseInt(arrValue[0]) == 1;
	    	     methodCallStackTraceThreshold = Integer.parseInt(arrValue[1]);
	    	     methodCallStackTraceCount = Integer.parseInt(arrValue[2]);
	    	     
	    	     maxStackTracePerTranx = Integer.parseInt(arrValue[3]);
	    	     maxDurationBetweenStackTrace = Integer.parseInt(arrValue[4]);
	    	     dumpCalloutMethodOnly = Integer.parseInt(arrValue[5]) == 1;
			  }
		    }catch (Exception e){
		    	 if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "parseAndSetMethodCallStackTrace | Unable to set parseAndSetMethodCallStackTrace mode. Passed value by user : " + value);
		      } 
		}
		
		/* Set Auto Detectable "PlayEntryPoint" */
	    
		public static void parseAndSetAutoDetectPlayEntryPoint(String value) {
		    try {
			   // Only the first field is required. The retransform flag, the play version and the
			   // entry point list are each read only when present.
			   String[] t = value.split("%20");
		       enableAutoDetectPlayEntryPoint = Integer.parseInt(t[0]) == 1;
		       
		       if (t.length > 1)
			       { isretransform = Integer.parseInt(t[1]) == 1;}
		      
		       if (t.length > 2) 
		    	  { NDSysEx.play_version = Integer.parseInt(t[2]);}
                    
		       
		       if (t.length > 3) {
			      // A list given at runtime replaces the previous list. Each class name is stored
			      // twice, in dotted form and in slash form, so both name formats match.
			      playEntryPoints.clear();
			      String[] c = t[3].split(",");
			      for (int i=0; i<c.length; i++) {
				     playEntryPoints.add(c[i].replace(".", "/"));
				     playEntryPoints.add(c[i]);
			      }
		       }
		       StringBuilder sb = new StringBuilder();    
		       NDEntryPointsProcessor.retransformForPlay();
		       
		       isruntimechangeforplay = false;
		    }  catch (Exception e) {
			   // On failure, retransform goes back to its default of true.
			   isretransform = true;
			   isruntimechangeforplay = false;
			   if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "parseAndSetAutoDetectPlayEntryPoint", "exception occured while retransforming the class " + e);
		     }
	    }
		
		
	    private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, URL urlObj ) {
		    try {
		        long resourceID = 0;
		        String backendName = prefix + NDBackendManager.generateHttpBackendName(urlObj);
		        if(null != urlObj) {
	                String backendResourceURL = urlObj.toString();
	                StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
	                sbb.setLength(0);
	                com.dorrerio.commons.Encoding.escapeHTML(sbb, backendResourceURL);
	                String escapeURL = sbb.toString();
                    resourceID = checkAndProcessResourceURl(escapeURL);
                    // The shared builder is cleared again after use, unlike the URI variant.
                    sbb.setLength(0);
            	}
		        saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName);
		    } catch (Exception e) {
		        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception coming.", e);
		    }
	    }
	    	
	   /**
	    * Closes any callout still open on this thread before starting a new one: if a tier backend
	    * name is set, its duration is recorded, the callout thread locals are cleared, and only
	    * then are the new start times stored. Reordering this would overwrite the previous start
	    * time before its duration is computed.
	    */
	   private static void saveBackendInfoInThreadLocal(long startTime, Long startTimeInNano) {    		
    		// Both the empty and the null backend name skip the closing step, so a first callout
    		// on a thread only records its start.
    		if(!"".equals(NDTransactionManager.getContext().getTierBackendName())  && null != NDTransactionManager.getContext().getTierBackendName() ) {
    		try {
    			double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();    			
    			// Nanoseconds to milliseconds, truncated to whole microseconds
        	    duration = ((long)(duration / 1000)) / 1000.0;
        	    
    			// An open HTTP callout is closed here only for the Coherence and CouchDB names;
    			// any other name is logged as an incomplete callout and its duration is not
    			// recorded.
    			if(NDTransactionManager.getContext().isHttpCallOut()) {
                    if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("Coherence")) {
                        ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCHBDObj();
                        // The per-flowpath start handler runs once per counter object, on the
                        // first update; the flag is cleared before the call so it is not repeated.
                        if(cbdObj.isFirstTime) {
                            cbdObj.isFirstTime = false;
                            NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
                        }
                        cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),duration, true);
                    } else if(NDTransactionManager.getContext().getTierBackendName().equalsIgnoreCase("NoSQLDB_CouchDB")) {
                        ThreadBackendCounters cbdObj = NDTransactionManager.getContext().getCLBDObj();
                        if(cbdObj.isFirstTime) {
                            cbdObj.isFirstTime = false;
                            NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
                        }
                        cbdObj.updateCounterAtIndex(NDTransactionManager.getContext().getBackendSubType(),duration, true);
                    }else { 
                        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated backend name for the Callout " + NDTransactionManager.getContext().getTierBackendName());
                        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString() + " TierBackName is : " + NDTransactionManager.getContext().getTierBackendName() + " BackendName is : " + NDTransactionManager.getContext().getBackendName());
                    }

    			}
    			else {
    				if (NDBackendMonitor.getBackendMonTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated Vector is " + NDTransactionManager.getContext().getTierBackendName());
    				NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);
    				
                    // Start time relative to the flowpath timestamp
                    long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
                    // The cast to int truncates, so an offset beyond the int range wraps around.
                    int relativeStartTimeInSec = (int) relativeStartTime;
                    
                    // Cassandra backend type
                    if (NDTransactionManager.getContext().getTierBackendType() == 9){
                        // The prefix is applied to the stored name before the call below, so the
                        // sequence blob sees the prefixed name.
                        NDTransactionManager.getContext().setTierBackendName("CASSANDRA_" + NDTransactionManager.getContext().getTierBackendName());
                    }
                    
                    NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), relativeStartTimeInSec, duration,
                            NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), 0);
    				}
    			
    				//Clears out the ThreadLocal as all DB information has been updated
    				clearAllCalloutThreadLocals();
    			} catch (Exception e) {
    				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
    			}
    		}
    		
    		NDTransactionManager.getContext().setTierStartTime(startTime);
    		NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    		// Every new callout started through this method is marked as HTTP, which decides which
    		// branch closes it later.
    		NDTransactionManager.getContext().setHttpCallOut(true);
    		
    		if(NDSys.getBCITrace() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name "+ NDTransactionManager.getContext().getHost());
    		
 		  // Any exception from the outbound delay is swallowed so the callout itself is never
 		  // interrupted.
 		  try{
 	          com.dorrerio.ndutils.NDNetHavocMonitor.applyNetHavocOutbound(com.dorrerio.ndutils.NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName() ,NDTransactionManager.getContext().getHost());
 		  }catch (Exception e){
 			  
 		  }
    	}
	
}

/*
 * Bridges Java to a native agent for mutex lock profiling, memory leak profiling and exception
 * capture, sharing all state through public static fields. For mutex profiling, config and trxnid
 * must be set before startMutexProfiler is called. startMutexProfiler parses config into
 * configuration. startSession then builds the output file names, derives per-lock and per-thread
 * limits, and starts the native session. Two one-shot timers run a summary phase and then a detail
 * phase, and the last timer task clears the shared state. onExceptionOccured escapes a native
 * stack trace, can splice in recent log lines, and passes the result to exception stats.
 */
package com.dorrerio.ndutils.nativeagent;

import com.dorrerio.commons.Encoding;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.ndutils.NDExceptionStats;
import com.dorrerio.ndutils.NDGlobalData;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.ndutils.tool.CustomJsonSerializer;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NDNativeAgentProfiling
{
	private static final int MAX_LENGTH_VALUE_STR = 64;
	/**
	 * Appended by getobjectValue after a value is cut to the configured size.
	 */
	private static final String CONST_THREE_DOT = "...";
	
  /**
   * JSON read by startMutexProfiler, so it must be assigned before that call.
   */
  public static String config; // Configuration json
	/**
	 * Sent with both the partial and the final mutex profiler responses.
	 */
	public static int trxnid = -1;
  /**
   * Built by createMutexFileInfo and handed to the native stop call. It is null again after
   * resetMutexProfilingFlags.
   */
  public static String mutexMemoryInfoFile = null;//json
  /**
   * Built by createMutexFileInfo and handed to the native start call.
   */
  public static String mutexStackTraceFile = null;//property
  public static String filePathToDump = null; // path where to dump profiling results
  public static int slotInterval = 1 * 60 * 1000;
  public static NDMutexProfilingConfig configuration = null;
  /**
   * Cleared by resetMutexProfilingFlags.
   */
  public static boolean isMutexLockSessionInProgress = false;
  /**
   * Sequence tags placed in the generated file names, so the JSON and properties files of one
   * session sort next to each other.
   */
  public static String JSON_FILE_SEQUENCE = "01";
  public static String PROPERTY_FILE_SEQUENCE = "02";

  public static native int enableCaptureVariableinException(boolean collectVariablesFromException, boolean matchExceptionTypeOnly,
	      boolean matchExceptionStrictly, boolean matchMethodStrictly, boolean enableCapturingVarsFromLines,
	      int numberofLinesBefore, int maxNoofExceptionStackTraceperTrxn, String maxLocalVariableperExceptionStr);
  
  /**
   * The last argument receives the properties file path. The returned int is not checked by
   * startSession.
   */
  public static native int startMutexLockProfilingSession(
			long sessionID,
			String sessionName,
			long sessionDuration,
			int topNmutexLocks,
			int maxLockCnt,
			int maxThreadPerLockCnt,
			int maxThreadCnt,
			int maxStackCnt,
			int maxStackCntPerThread,
			String profilerFilePath);//File to dump results
	
  /**
   * startSession's detail task passes the JSON file path here.
   */
  public static native int stopMutexLockProfilingSession(long sessionId, String profilerFilePath);
  
  public static native int startMutexLockSummarySession(long sessionId);
  public static native int startMutexLockDetailSession(long sessionId);
  public static native int stopMutexLockSummarySession(long sessionId);
  public static native int stopMutexLockDetailSession(long sessionId);
  
  public static native int startMemoryLeaksProfileSession(boolean sortIsObjectOrSize,
			long interval,
			int maxobjects,
			String classNameFilterStr,
			int isStatus,
			String strLeakContainer, //Leak Container List 
		  String strIgnoreObjectName, //IgnoreObjectName List  
		  String strStopTime,
		  String strReportFileName);
  
  public static native String stopMemoryLeaksProfileSession(long sessionId,
		  String strReportFileName);
  
  /**
   * add the tag against the specified object
   * @param obj
   */
  public static native void setObjectTag(Object obj);
  
  public static native void forceGarbageCollection();
  
  public static native java.lang.String getExtendedMatricesFromNative(java.lang.String format, int systemTime);
  
	//*************************	MutexLock Profiling **********************************
	
	public static void startMutexProfiler()
	{
		// Malformed JSON throws out of this method uncaught, while a null result skips the
		// session.
		configuration = parseMutexProfilerConfig(config);
		if(NDSys.getBCITrace() > 0)
		  NDListener.logBCITrace("", "", "", "After parsing: " + configuration);
		
		if(null != configuration)
		  startSession();
	}
	
	public static void startSession()
	{
		try
		{
		  //Delete old files first
		  NDSysEx.deleteFileFromLogs(getFilePath()+ File.separator, "MutexProfiling",2);//Delete MutexProfiling file if exists
		  
		  createMutexFileInfo();
		  
		  // Must run before the reads below, because it overwrites maxthreadperlockcount and
		  // maxstacktracecountperthread.
		  calculateDerivedValues(); //Calcuate to derived values from given values
		  		  
		  //Extract the all required parameter for making call to start session
		  final long sessionId = configuration.getid();
		  String profileName = configuration.getName();
		  long sessionDuration = configuration.getDuration();
		  int topNmutexlocks = configuration.getTopNmutexlocks();
		  int maxlockcount = configuration.getMaxlockcount();
		  int maxthreadperlockcount = configuration.getMaxthreadperlockcount();    
		  int maxthreadcount = configuration.getMaxthreadcount();
		  int maxstacktracecount = configuration.getMaxstacktracecount();
		  int maxstacktracecountperthread = configuration.getMaxstacktracecountperthread();
		  // Duration is in seconds and the find value is a percentage, with integer division
		  // truncating. For example, 600 s at 20 gives a summary of 120 s (120000 ms) and a detail
		  // phase of 480 s (480000 ms).
		  long summaryDurInSec = ((sessionDuration * configuration.getDurTopMutexlocksFind()) / 100);
		  long summaryDuration = summaryDurInSec * 1000; // Summary duration
		  long detailDuration = ((sessionDuration - summaryDurInSec) * 1000); //Detail duration
		  
		  //call startMutexLockProfilingSession
		  startMutexLockProfilingSession(sessionId, profileName,
		      sessionDuration, topNmutexlocks, maxlockcount, maxthreadperlockcount, maxthreadcount,
		      maxstacktracecount, maxstacktracecountperthread,
		      filePathToDump + File.separator + mutexStackTraceFile);
		  
		  //*************************** Start Session ********************************
		  
		  NDMessageHandler.sendMutexProfilerPartialResp(trxnid);
		  
		  // The summary phase starts right after the native session is opened. The timers below
		  // end it and run the detail phase.
		  startMutexLockSummarySession(sessionId);
		  // Each phase gets its own Timer thread, which its task cancels after its single run.
		  final Timer summaryTimer = new Timer("Summary Session");
		  final Timer detailTimer = new Timer("Detail Session");

		  // Ends the session by stopping the detail phase, closing the native session into the
		  // JSON file, and sending the final response.
		  final TimerTask detailTask = new TimerTask() {
		    @Override
		      public void run() {
		      if(NDSys.getBCITrace() > 0)
		        NDListener.logBCITrace("", "", "", "Task performed on: " + new Date() + ",Thread's name: " + Thread.currentThread().getName());
		      stopMutexLockDetailSession(sessionId);
		      stopMutexLockProfilingSession(sessionId, filePathToDump + File.separator + mutexMemoryInfoFile);
				
		      NDMessageHandler.sendMutexProfilerFinalResp(trxnid);//Update status to completed and return to tool
		        // Must follow the stop call, because resetting nulls filePathToDump and
		        // mutexMemoryInfoFile, which that call reads.
		        resetMutexProfilingFlags();
		        detailTimer.cancel();
		      }
		  };
		    
		    // Switches from the summary phase to the detail phase, then chains the detail task.
		    final TimerTask summaryTask = new TimerTask() {
		      @Override
		        public void run() {
		        if(NDSys.getBCITrace() > 0)
		          NDListener.logBCITrace("", "", "", "Task performed on: " + new Date() + ",Thread's name: " + Thread.currentThread().getName());
		        stopMutexLockSummarySession(sessionId);
		        startMutexLockDetailSession(sessionId);
		        // The delay is counted from this switch, so the whole run lasts about
		        // summaryDuration plus detailDuration.
		        detailTimer.schedule(detailTask, detailDuration);
		        summaryTimer.cancel();
		      }
		    };
		    // Only the summary task is scheduled here. The detail task is scheduled from inside
		    // it.
		    summaryTimer.schedule(summaryTask, summaryDuration);
		}catch(Exception e)
		{
		  if(NDSys.getEnableBCIErrorlog() > 0)
		    NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "startSession", "Exception occured while starting mutex profiling session...", e);
		  // On any failure during setup the static session state is cleared so a later start
		  // begins fresh.
		  resetMutexProfilingFlags();
		}catch(Error er)
		{
		  if(NDSys.getEnableBCIErrorlog() > 0)
		    NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "startSession", "Some Error occured while handling mutex profiling session");
		  resetMutexProfilingFlags();
		}
	}
	
	/**
	 * Exceptions from Gson are rethrown unchanged, so callers see parse failures.
	 */
	public static NDMutexProfilingConfig parseMutexProfilerConfig(String json)
  {
	  NDMutexProfilingConfig configuration = null;
    try
    {
      configuration = new Gson().fromJson(json, NDMutexProfilingConfig.class);
      return configuration;
    }catch(Exception e)
    {
      throw e;
    }
  }
	
	public static void createMutexFileInfo()
	{
	  filePathToDump = getFilePath();
	  // For a session named s1 this gives MutexProfiling_01_s1.json and
	  // MutexProfiling_02_s1.properties.
	  mutexMemoryInfoFile = "MutexProfiling_" + JSON_FILE_SEQUENCE + "_" + configuration.getName() + ".json";
 
	  mutexStackTraceFile = "MutexProfiling_" + PROPERTY_FILE_SEQUENCE + "_" + configuration.getName() + ".properties";
	  
	  if(NDSys.getBCITrace() > 3)
	    NDListener.logBCITrace("", "" , "", "JSON File Path : " + mutexMemoryInfoFile + ",PropertyFile path : " + mutexStackTraceFile);
	}
	
	/**
	 * Splits the totals evenly and truncates the result. For example, 100 threads over 8 locks
	 * gives 12 threads per lock, and 500 stack traces over 100 threads gives 5 per thread. A zero
	 * divisor leaves the configured value as it is.
	 */
	public static void calculateDerivedValues()
	{
	  if(configuration.getMaxlockcount() != 0) //Avoid divide by zero
	    configuration.setMaxthreadperlockcount((configuration.getMaxthreadcount() / configuration.getMaxlockcount()));
	  
	  if(configuration.getMaxthreadcount() != 0) //Avoid divide by zero
	    configuration.setMaxstacktracecountperthread((configuration.getMaxstacktracecount() / configuration.getMaxthreadcount()));    
	}
	 
	/**
	 * Returns NDHome/mutex_profiler when that directory is writable, and java.io.tmpdir otherwise
	 * or on any exception. The mkdir result is ignored, so an already existing directory is
	 * accepted.
	 */
	public static String getFilePath()
  {
	  File outputDir = null;
	  String path = null;
	  try
	  {
	    path = NDSys.getNDHome() + File.separator + "mutex_profiler";
	    outputDir = new File(path);
	    outputDir.mkdir(); //Create directory
	    if(outputDir.canWrite())
	    {
	      return path;
	     }else
	     path = System.getProperty("java.io.tmpdir");
		}catch(Exception e)
        {
		  path = System.getProperty("java.io.tmpdir");
		}
        return path;
  }

  /**
   * Called when the detail task finishes and when startSession fails.
   */
  public static void resetMutexProfilingFlags()
  {
    isMutexLockSessionInProgress = false;
    mutexMemoryInfoFile = null;
    mutexStackTraceFile = null;
    configuration = null;
    filePathToDump = null;
  }
  
  //**************************	StackTrace Processing *************************************
  
  public static void onExceptionOccured(String customStackTrace, Object obj)
  {
	 try
	 {
	   if(NDSys.getBCITrace() > 2)
	     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNativeAgentProfiling | onExceptionOccured  customStackTrace Before  = " + customStackTrace );
	    
	   NDGlobalData gdobj = NDSysEx.getGlobalData();
	   // A non-Throwable obj raises ClassCastException, which the catch below logs.
	   Throwable thobj = (Throwable)obj;
	   long sttime = System.currentTimeMillis();
	    
	   // Log splicing needs a positive log buffer size, a non-null trace, and global data with a
	   // log queue.
	   if(NDSourceCodeManager.configuration.getlogBufferSize() > 0 && customStackTrace != null && gdobj != null && gdobj.getLogQueue() != null)
	   {
	     String lastNLogs = gdobj.getLogQueue().displayQueue();
	     if(lastNLogs != null)
	     {
	       // Inserts the URL-encoded recent logs, prefixed by %45, just before the first encoded
	       // pipe (%7C). If there is no %7C, the trace is left unchanged.
	       customStackTrace = customStackTrace.replaceFirst("%7C","%45" + URLEncoder.encode(lastNLogs) + "%7C");
	     }
	   }
	  
	   // A null or empty trace is dropped without recording anything.
	   if(null != customStackTrace && !customStackTrace.equals(""))
	   {
	     // Reuses the transaction context's shared builder. setLength(0) discards its earlier
	     // contents so they do not leak into the escaped trace.
	     StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
	     sb.setLength(0);
	     Encoding.escapeHTML(sb, customStackTrace);
	     String escapeStackTrace = sb.toString();
	  
	     if(NDSys.getBCITrace() > 2)
	       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNativeAgentProfiling | onExceptionOccured  escapeStackTrace  = " + escapeStackTrace );
	    
	     // The escaped trace is passed with fixed placeholder arguments and the time captured at
	     // entry.
	     NDExceptionStats.handleExceptionParameters(sttime, thobj, -1, 0, -1, -1, false, escapeStackTrace);
	   }
	 }catch( Exception e )
	 {
	   if(NDSys.getEnableBCIErrorlog() > 0)
	     NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "onExceptionOccured", "Exception occured while handling Native stack trace...", e);
	 }
  }

  /**
   * This method will serialize to object and get string value of the object.
   * @param obj
   * @return
   * @throws Exception
   */
  public static String getobjectValue(Object obj) throws Exception
  {
    // Stays empty when serialization fails, so callers get "" rather than an exception.
    String value = "";
	try
	{
      CustomJsonSerializer jsonSerializer = new CustomJsonSerializer(1, 10, 10);
      value = jsonSerializer.toJson(obj);
      int length = value.length();
      
      int objectValueSize = NDSourceCodeManager.configuration.getObjectValueSize();
      // For example, with a size of 64, a 100-character JSON becomes its first 64 characters plus
      // "...", which is 67 characters. URL-encoding afterwards can make it longer again.
      if (length > objectValueSize) 
    	value  = value.substring(0, objectValueSize) + CONST_THREE_DOT;
      value = URLEncoder.encode(value);
	} catch (Exception e)
    {
      // Failures are logged only at error log level above 1.
      if(NDSys.getEnableBCIErrorlog() > 1){
		 NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "getobjectValue", "Exception occured while serializing object " + obj, e);
      }
	}catch(Error err)
	{
      if(NDSys.getEnableBCIErrorlog() > 1){
     	 NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "getobjectValue", "Exception occured while serializing object " + obj + ",Error message" + err.getMessage());
      }
	}
    return value;
  }
}

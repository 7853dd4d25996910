/*
 * Java side of a native agent. It declares native entry points for exception variable capture,
 * mutex lock and memory leak profiling, object tagging, forced garbage collection and metrics, and
 * implements the mutex session flow plus two exception helpers. A session goes from the static
 * config string through parseMutexProfilerConfig into the shared configuration field. startSession
 * then names the output files, derives caps, starts the native session, and runs a summary phase
 * followed by a detail phase on two timers. The static fields are shared state for all of these
 * calls, and resetMutexProfilingFlags clears them when the session ends or fails to start.
 */
package com.dorrerio.ndutils.nativeagent;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.ndutils.NDExceptionStats;
import com.dorrerio.ndutils.NDGlobalData;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSQLProcessor;
import com.dorrerio.ndutils.NDSettings;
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

  private final static int MAX_LENGTH_VALUE_STR = 64;
  private final static String CONST_THREE_DOT = "...";
  /**
   * JSON text read by startMutexProfiler, so it must be set before that call.
   */
  public static String config;
  /**
   * Sent with both the partial and the final mutex profiler responses, and is -1 until assigned.
   */
  public static int trxnid = -1;
  public static String mutexMemoryInfoFile = null;
  public static String mutexStackTraceFile = null;
  public static String filePathToDump = null;
  public static int slotInterval = 60000;

  public static NDMutexProfilingConfig configuration = null;
  public static boolean isMutexLockSessionInProgress = false;

  /**
   * Embedded in the output file names: "01" marks the .json file and "02" marks the .properties
   * file.
   */
  public static String JSON_FILE_SEQUENCE = "01";
  public static String PROPERTY_FILE_SEQUENCE = "02";

  public native static int enableCaptureVariableinException(boolean enableExceptionCapture,
                                                            boolean isClassVar,
                                                            boolean ismethodArg,
                                                            boolean ismethodLocal,
                                                            boolean isthreadLocalVar,
                                                            int rate,
                                                            int stackTraceDepth,
                                                            String exceptionBlackList);
  public native static int startMutexLockProfilingSession(long sessionId, String name, long duration,
                                                          int topNmutexlocks, int maxlockcount, int maxthreadperlockcount,
                                                          int maxthreadcount, int maxstacktracecount,
                                                          int maxstacktracecountperthread, String filePath);
  
  public native static int stopMutexLockProfilingSession(long sessionId, String filePath);
  
  public native static int startMutexLockSummarySession(long sessionId);
  
  public native static int startMutexLockDetailSession(long sessionId);
  
  public native static int stopMutexLockSummarySession(long sessionId);
  
  public native static int stopMutexLockDetailSession(long sessionId);

  public native static int startMemoryLeaksProfileSession(boolean enabled, long sessionId,
                                                            int slotInterval, String name, int maxStackDepth,
                                                            String memoryInfoFile, String filePath,
                                                            String stackTraceFile, String jsonFileSequence);
  
  public native static String stopMemoryLeaksProfileSession(long sessionId, String filePath);
  
  public native static void setObjectTag(Object obj);

  public native static void forceGarbageCollection();
  
  public native static String getExtendedMatricesFromNative(String requestedMetricData, int roundingFactor);
  
  /**
   * Gson returns null for null or empty JSON, and in that case no session starts. Parse exceptions
   * propagate to the caller because parseMutexProfilerConfig rethrows them.
   */
  public static void startMutexProfiler()
  {
    configuration = parseMutexProfilerConfig(config);
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace("", "", "", "After parsing: " + configuration);

    if(null != configuration)
    {
      startSession();
    }
  }
  /**
   * Start Mutex Profiler Session
   */
  public static void startSession()
  {
    try
    {
      NDSysEx.deleteFileFromLogs(getFilePath() + File.separator, "MutexProfiling", 2);

      // File names and derived caps must be set before the values below are read. If configuration
      // is null, the resulting exception is caught below and the shared state is reset.
      createMutexFileInfo();
      
      calculateDerivedValues();

      long sessionId = configuration.getid();
      String name = configuration.getName();
      long duration = configuration.getDuration();
      int topNmutexlocks = configuration.getTopNmutexlocks();
      int maxlockcount = configuration.getMaxlockcount();
      int maxthreadperlockcount = configuration.getMaxthreadperlockcount();
      int maxthreadcount = configuration.getMaxthreadcount();
      int maxstacktracecount = configuration.getMaxstacktracecount();
      int maxstacktracecountperthread = configuration.getMaxstacktracecountperthread();
      // Duration is in seconds and is converted to milliseconds for the timers. With 60 s at 50 %,
      // both phases last 30000 ms.
      long summaryDurInSec = duration * configuration.getDurTopMutexlocksFind() / 100L;
      long summaryDuration = summaryDurInSec * 1000L;
      long detailDuration = (duration - summaryDurInSec) * 1000L;

      // The start call gets the .properties path, and the stop call in task2 later gets the .json
      // path.
      startMutexLockProfilingSession(sessionId, name, duration, topNmutexlocks, maxlockcount, maxthreadperlockcount,
                              maxthreadcount, maxstacktracecount, maxstacktracecountperthread, filePathToDump + File.separator + mutexStackTraceFile);
      
      //Send Mutex Profiler Partial Response
      NDMessageHandler.sendMutexProfilerPartialResp(trxnid);

      //Start Summary Session First
      startMutexLockSummarySession(sessionId);

      // Each phase has its own timer thread, and each task cancels its own timer after running so
      // that thread ends.
      Timer timer1 = new Timer("Summary Session");
      Timer timer2 = new Timer("Detail Session");

      // Ends the detail phase, stops the whole session so its output goes to the JSON file, sends
      // the final response, and clears the shared state. It only runs once task1 has scheduled it.
      TimerTask task2 = new TimerTask()
      {
        @Override
        public void run()
        {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace("", "", "", "Task performed on: " + new Date() + ",Thread's name: " + Thread.currentThread().getName());
          stopMutexLockDetailSession(sessionId);
          stopMutexLockProfilingSession(sessionId, filePathToDump + File.separator + mutexMemoryInfoFile);

          //Send Mutex Profiler final Response
          NDMessageHandler.sendMutexProfilerFinalResp(trxnid);

          // After this, configuration and the file fields are null, so a new session has to go
          // through startMutexProfiler again.
          resetMutexProfilingFlags();
          timer2.cancel();
        }
      };

      //Ends the summary session and starts the detail session
      TimerTask task1 = new TimerTask()
      {
        @Override
        public void run()
        {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace("", "", "", "Task performed on: " + new Date() + ",Thread's name: " + Thread.currentThread().getName());
          stopMutexLockSummarySession(sessionId);
          startMutexLockDetailSession(sessionId);
          // The detail delay is counted from the end of the summary phase, so the total run is
          // about summaryDuration + detailDuration.
          timer2.schedule(task2, detailDuration);
          timer1.cancel();
        }
      };
      timer1.schedule(task1, summaryDuration);
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "startSession",
                               "Exception occured while starting mutex profiling session...", e);
      // Both catch blocks reset the shared fields so a failed start leaves no stale configuration
      // or file names.
      resetMutexProfilingFlags();
    }
    catch (Error er)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "startSession",
                              "Some Error occured while handling mutex profiling session");
        resetMutexProfilingFlags();
    }
  }

  /**
   * Parse the mutex profiler config JSON to java object for profiling
   */
  public static NDMutexProfilingConfig  parseMutexProfilerConfig(String json)
  {
    // This local variable shadows the static field. The caller decides whether to store the
    // result.
    NDMutexProfilingConfig configuration = null;

    try
    {
      Gson gson = new Gson();
      configuration = gson.fromJson(json, NDMutexProfilingConfig.class);
    }
    catch (Exception e)
    {
      throw e;
    }

    return configuration;
  }

  public static void createMutexFileInfo()
  {
    filePathToDump = getFilePath();
    // For example, name "s1" and id 7 give "MutexProfiling_01_s1_7_" followed by the tier, server
    // and app names and ".json". This needs both configuration and NDSettings.ndBCISettings to be
    // non-null.
    mutexMemoryInfoFile = "MutexProfiling_" + JSON_FILE_SEQUENCE + "_" + configuration.getName()+ "_" + configuration.getid() +"_" + NDSettings.ndBCISettings.getTierName() + "_" +
                           NDSettings.ndBCISettings.getAppServerName() + "_" + NDSettings.ndBCISettings.getAppName() + ".json";
    mutexStackTraceFile = "MutexProfiling_" + PROPERTY_FILE_SEQUENCE + "_" + configuration.getName()+ "_" + configuration.getid() +"_" + NDSettings.ndBCISettings.getTierName() + "_" +
                           NDSettings.ndBCISettings.getAppServerName() + "_" + NDSettings.ndBCISettings.getAppName() + ".properties";

    if (NDSys.getBCITrace() > 3)
      NDListener.logBCITrace("", "", "", "JSON File Path : " + mutexMemoryInfoFile + ",PropertyFile path : " + mutexStackTraceFile);
  }

  public static void calculateDerivedValues()
  {
    // The zero checks avoid an ArithmeticException. When a divisor is 0, the value already in the
    // field is kept.
    if(configuration.getMaxlockcount() != 0)
    {
      configuration.setMaxthreadperlockcount(configuration.getMaxthreadcount()/configuration.getMaxlockcount());
    }

    if(configuration.getMaxthreadcount() != 0)
    {
      configuration.setMaxstacktracecountperthread(configuration.getMaxstacktracecount()/configuration.getMaxthreadcount());
    }
  }

  /**
   * Get file path to dump mutex profiler output.
   * @return file path
   */
  public static String getFilePath()
  {
    File outputDir = null;
    String path = null;
    try {
      path = NDSys.getNDHome() + File.separator + "mutex_profiler";
      outputDir = new File(path);
      // mkdir returns false when the directory already exists, so writability is tested instead of
      // its result. If the directory is not writable, or anything throws, java.io.tmpdir is used.
      outputDir.mkdir();
      if (outputDir.canWrite())
        return path;
      else
        path = System.getProperty("java.io.tmpdir");
      } catch (Exception e) {
        path = System.getProperty("java.io.tmpdir");
      }
    return path;
  }
  
  public static void resetMutexProfilingFlags()
  {
    // Clears every field set by createMutexFileInfo and startMutexProfiler.
    isMutexLockSessionInProgress = false;
    mutexMemoryInfoFile = null;
    mutexStackTraceFile = null;
    configuration = null;
    filePathToDump = null;
  }
  
  // Appends the log buffer to the exception stack trace
  public static void onExceptionOccured(String customStackTrace, Object obj)
  {
    try
    {
      NDGlobalData gdobj = NDSysEx.getGlobalData();
      // If obj is not a Throwable, this throws a ClassCastException, which the catch below logs.
      Throwable thobj = (Throwable) obj;
      long sttime = System.currentTimeMillis();
      
      if (NDSourceCodeManager.configuration.getlogBufferSize() > 0) {
        if (customStackTrace != null && gdobj != null && gdobj.getLogQueue() != null) {
          String lastNLogs = gdobj.getLogQueue().displayQueue();
          if (lastNLogs != null) {
            // Inserting %45 as identification of log buffer appended in string
            customStackTrace = customStackTrace.replaceFirst("%7C", "%45" + URLEncoder.encode(lastNLogs) + "%7C");
          }
        }
      }
      
       
      if (null != customStackTrace && !customStackTrace.equals("")) {
        StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
        // Reuses the context's SQL record builder and clears it first, so earlier contents are
        // dropped and do not mix into the escaped trace.
        sb.setLength(0);
        NDSQLProcessor.escapeHTML(sb, customStackTrace);
        String escapeStackTrace  = sb.toString();
        // sttime was taken before the log buffer was appended and the trace was escaped.
        NDExceptionStats.handleExceptionParameters(sttime, thobj, -1, 0L, -1, -1L, false, escapeStackTrace);
      }
    }
    
        
    catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "onExceptionOccured",
                  "Exception occured while handling Native stack trace...", e);   
    }
    
    
  }
  
  
  public static String getobjectValue(Object obj) throws Exception{
    String value = "";
    try {
      CustomJsonSerializer jsonSerializer = new CustomJsonSerializer(1, 10, 10);
      value = jsonSerializer.toJson(obj); 
      int length = value.length();
      int objectValueSize = NDSourceCodeManager.configuration.getObjectValueSize();
      // Truncation happens before URL encoding, so the result can be longer than the limit. With a
      // limit of 5, {"a":1} becomes {"a": followed by "...".
      if (length > objectValueSize) {
        value = value.substring(0, objectValueSize) + CONST_THREE_DOT;
      }
      value = URLEncoder.encode(value);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "getobjectValue",
            "Exception occured while serializing object " + obj, e);
      }
      
    } catch (Error err) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDNativeAgentProfiling", "getobjectValue",
            "Exception occured while serializing object " + obj + ",Error message"+err.getMessage());
      }
    }
    
    // On any Exception or Error, this returns what value held at that moment: "" if serialization
    // failed, or the unencoded text if only encoding failed.
    return value;
  }
  
}

/*
 * Keeps per-thread state for one backend callout and turns it into records in the thread's
 * flowpath sequence blob. Most entry handlers first pass validateCondition. They then store the
 * start times, backend name, type and URL resource id in the thread locals below, and several
 * return the tier call transaction id for the outgoing request header. The exit handler reads
 * those thread locals back, computes the duration in milliseconds from the nano start time,
 * updates backend monitoring data, appends a record and clears the callout thread locals. The
 * exception handler follows the same path but writes an 'E' error record and always rethrows the
 * original throwable.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.net.URI;
import java.net.URL;

public class NDSys {
	/**
	 * Set by parseAndSetAutoInstrumentationMode: 1 when the configured value parses to exactly 1,
	 * otherwise 0.
	 */
	public static int enableAutoInstrumentation = 1;
  /**
   * Per-thread target depth, starting at 9999. A value of 0 makes
   * handleHTTPSpringRestTemplateBackendCall and getTierCalloutHeaderValue return null instead of a
   * transaction id.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() 
  {
    protected Integer initialValue() 
    { 
      return new Integer(9999); 
    }
    
  };
	
  /**
   * Test run the current thread belongs to. Those same header methods return null when it differs
   * from the global currentTestRun. Both start at 0, so they match until one of them is changed.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() 
  {
    protected Long initialValue() 
    {
      return 0l;
    }
  };
	
  /**
   * Per-thread callout counter. handleHazelCastBackendCall increments it before copying it, so a
   * thread's first HazelCast callout gets 1.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() 
  {
    protected Long initialValue() 
    {
      return new Long(0l);
    }
  };
  /**
   * Sequence number of the callout in progress. appendBackendCallOutInfoIn2RecordError writes it
   * after 'E' and then resets it to 0. The exception path fills it from seqNum when it is still 0.
   */
  public static ThreadLocal<Long> tlSeqNumberForTierCallOut;

  /**
   * Backend type of the current callout. -1 means none, and appendBackendCallOutInfoIn2RecordError
   * then leaves the type field empty.
   */
  public static ThreadLocal<Integer> tlTierBackendType = new ThreadLocal<Integer>()
  {
    protected Integer initialValue() 
    {
      return -1;
    }
  };
  public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>()
  {
    protected String initialValue() 
    {
      return "";
    }
  };
	
  /**
   * Millisecond start of the current callout. The exception handler treats 0 as no callout in
   * progress and returns without recording.
   */
  public static ThreadLocal<Long> tlTierStartTime = new ThreadLocal<Long>()
  {
    protected Long initialValue() 
    {
      return 0l;
    }
  
  };
  /**
   * Nano start used only to compute durations: elapsed nanoseconds are truncated to whole
   * microseconds and divided by 1000.0 to give milliseconds.
   */
  public static ThreadLocal<Long> tlTierStartTimeInNano = new ThreadLocal<Long>()
  {
    protected Long initialValue() 
    {
      return 0l;
    }
  
  };
  /**
   * Sub-type of the current callout, starting at -1. The Coherence and Cloudant exception paths
   * use it as the counter index, and the exit handler passes it as the record id.
   */
  public static ThreadLocal<Long> tlBackendSubType = new ThreadLocal<Long>()
  {
    protected Long initialValue() 
    {
      return -1l;
    }
  
  };
  /**
   * Starts true. handleIntegrationPointMonitorExceptionCase records the failed callout only while
   * this is true, but clears the callout thread locals either way.
   */
  public static ThreadLocal<Boolean> isHttpCallOut = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue() 
    {
      return true;
    }
  };
  
  /**
   * Holds the numeric resource id of the callout URL, not the URL text.
   * handleApacheHTTPBackendCall sets it, and it becomes the last field of the callout record.
   */
  public static ThreadLocal<Long> tlTierBackendURL= new ThreadLocal<Long>()
  {
    protected Long initialValue() 
    {
      return 0l;
    }
  };


  // Whether the complete flowpath is to be logged for the current thread
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue() 
    {
      return false;
    }
  };
  
  /**
   * Global test run number compared against each thread's tlTestRunNumber.
   */
  public static long currentTestRun=0;
  
  public static int bciTraceLevel; 
  
  /**
   * Overwrites the stored callout info only when a backend name is already present. A null name
   * fails the null check, because "".equals(null) is false. An empty name skips the block. On
   * success it also sets isHttpCallOut to true.
   */
  private static void saveBackendInfoInThreadLocalAtExit(long startTime
      , long startTimeInNano, String backendName, int backendType)
  {
    if(!"".equals(tlTierBackendName.get()) && null != tlTierBackendName.get())
    {
      try
      {
        //Saving ThreadLocal Values for Record
        tlTierStartTime.set(startTime);
        tlTierStartTimeInNano.set(startTimeInNano);
        tlTierBackendName.set(backendName);
        tlTierBackendType.set(backendType);
        isHttpCallOut.set(true);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocalAtExit", 
                               "Saving ThreadLocal for backendname ,backend type and Startime.", e);
      }
    }
  }
  
  /**
   * Overload without a resource id: widens the int duration to double and passes 0 as the resource
   * id.
   */
  public static void appendBackendCallOutInfoIn2RecordError(
          String BackendName, int duration, int typeBackend, long id,
          long startTime, int statusCode) 
  {
    appendBackendCallOutInfoIn2RecordError(BackendName, duration, typeBackend, id, startTime, statusCode, 0l);
  }
  /**
   * Log the Backend-callout information in SequenceBlob
   * 
   * @param BackendName
   * @param duration
   * @param typeBackend
   * @param id
   * @param startTime  Call out start time
   */
  public static void appendBackendCallOutInfoIn2RecordError(
                                                       String BackendName,
                                                       double duration,
                                                       int typeBackend, 
	                                                             long id,
	                                                             long startTime,
                                                       int statusCode, long resourceID) {
	 
	  // Start time relative to the flowpath start, made by subtracting both offsets and then
	  // dividing with integer division by 1000. For example, a difference of 45678 gives 45.
	  long relativeStartTime = (startTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get()) / 1000L;
    
    StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
    sb.append('E');
    // The sequence number follows 'E' with no separator. It is reset right after being read, so a
    // second record for the same callout would carry 0.
    sb.append(NDSys.tlSeqNumberForTierCallOut.get());
    NDSys.tlSeqNumberForTierCallOut.set(0l);
    sb.append(':');
    sb.append(NDBackendMonitor.getBackendMetaId(BackendName)); // E:3:
    sb.append(':').append(duration); // E:3:10:
    sb.append(':');
    // Only type values of 0 or more are written. For -1 the field stays empty, but both colons are
    // kept so the field positions do not shift.
    if (typeBackend > -1)
      sb.append(typeBackend); // E:3:10:1
    // A negative id is written as '-'. For example, seq 7, meta id 3, duration 12.345, type 1, id
    // -1, relative start 45, status 0 and resource 121 give "E7:3:12.345:1:-:45::121_".
    if (id >= 0)
    	sb.append(':').append(id); // E:3:10:1:1
    else
    	sb.append(":-"); // E:3:10:1:-
    sb.append(':').append(relativeStartTime); // E:3:10:1:1:30
    sb.append(':');
    
    // A status of 0 or below leaves the status field empty between its colons.
    if (statusCode > 0) sb.append(statusCode); // E:3:10:1:1:30:400
    else sb.append(""); // E:3:10:1:1:30:
    
    sb.append(':').append(resourceID); // E:3:10:1:1:30:400:121
	    	// The underscore ends this record in the blob, and checkToDumpFPSeqBlob is called only
	    	// after the record is complete.
	    	sb.append('_');

	    NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
	}
  
  
  /*
   * This method is called to handle the case when any exception is thrown during operation between entry record and exit record.
   * The current callout is recorded as an error, the callout thread locals are cleared and the exception is rethrown.
   */
  public static void handleIntegrationPointMonitorExceptionCase(Throwable throwableObj) throws Throwable
  {
    // Every early return below still passes through the finally block, so the caller always
    // receives throwableObj back.
    try
    {
      if(!validateCondition())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleIntegrationPointMonitorExceptionCase called."
                + " Returning as Validation condition failed.");
        }
        return;
      }
      // A start time of 0 means no entry handler stored a callout. The trace message reads this as
      // the exit having already run.
      long startTime = NDSys.tlTierStartTime.get();
      if (startTime == 0)
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleIntegrationPointMonitorExceptionCase called."
                + " Returning as startTime is found 0."
                + " It means exit record is called twice."
                + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
                + ", currentTestRun= " + NDSys.currentTestRun
                + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
        }
        return;
      }
      // Elapsed nanoseconds are converted to milliseconds with microsecond precision. For example,
      // 12,345,678 ns becomes 12345.678, is truncated to 12345 and then becomes 12.345.
      double duration = System.nanoTime() - NDSys.tlTierStartTimeInNano.get();
      duration = ((long) (duration / 1000.0)) / 1000.0;
      
      String backendName = NDSys.tlTierBackendName.get();
      // An empty name means the entry side stored no backend name for this callout, so nothing is
      // recorded. The callout thread locals are not cleared on this path.
      if("".equals(backendName))
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleIntegrationPointMonitorExceptionCase called."
                + " Returning as backend name is not set at init time."
                + " It means current callout is not as new backend design, new design is not applied to Coherence, cloudant and memecache callouts."
                + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
                + ", currentTestRun= " + NDSys.currentTestRun
                + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
        }
        return;
      }
      NDSys.showStackTrace(backendName);
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "Generated vector for HTTP Callout is " + backendName);
      }
      if(NDSys.isHttpCallOut.get())
      {
        // Coherence and Cloudant errors go into per-thread ThreadBackendCounters instead of an 'E'
        // record in the sequence blob.
        if (backendName.equalsIgnoreCase("Coherence"))
        {
          ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCHBDObj.get();
          // The start-of-call handling runs once per counters object. isFirstTime is cleared
          // before the call is made.
          if(cbdObj.isFirstTime)
          {
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCohCallForCurrFlowpath(cbdObj.backendID);
          }
          // Handle Exception parameters        
          NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(NDSys.tlTierBackendName.get())
          , NDSys.tlSeqNumberForTierCallOut.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());

          // The counter at the sub-type index gets the duration. The true argument marks this
          // update as coming from the exception path.
          cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
        }
        else if (backendName.equalsIgnoreCase("NoSQLDB_Cloudant"))
        {
          ThreadBackendCounters cbdObj = NDThreadBackendCalloutManager.tlCLBDObj.get();
          if(cbdObj.isFirstTime)
          {
            cbdObj.isFirstTime = false;
            NDThreadBackendCalloutManager.handleStartOfCloudantCallForCurrFlowpath(cbdObj.backendID);
          }
          NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(NDSys.tlTierBackendName.get())
          , NDSys.tlSeqNumberForTierCallOut.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
          cbdObj.updateCounterAtIndex(NDSys.tlBackendSubType.get(), duration, true);
        }
        else
        {
          // Generic backends get monitoring data updated with false, whereas the normal exit
          // handler passes true.
          NDBackendMonitor.updateBackendMonitoringData(backendName, duration, false);
          // If no sequence number was assigned at entry, the thread's current seqNum is used, so
          // the exception stats and the error record share the same number.
          if(NDSys.tlSeqNumberForTierCallOut.get() == 0)
          {
            NDSys.tlSeqNumberForTierCallOut.set(NDSys.seqNum.get());
          }
          NDExceptionStats.handleExceptionParameters(startTime, throwableObj, NDBackendMonitor.getBackendMetaId(NDSys.tlTierBackendName.get())
          , NDSys.tlSeqNumberForTierCallOut.get(), NDSys.tlTierBackendType.get(), NDSys.tlBackendSubType.get());
          // Writes the error record with id -1, shown as '-', and status 0, which leaves the field
          // empty. The URL resource id is the last field.
          appendBackendCallOutInfoIn2RecordError(backendName, duration, NDSys.tlTierBackendType.get(), -1, 
          NDSys.tlTierStartTime.get(), 0, NDSys.tlTierBackendURL.get());
        }
      }
      // Reached only when none of the early returns was taken. The state is cleared after
      // recording, so the next callout starts from the initial values.
      NDSys.clearAllCalloutThreadLocals();
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleIntegrationPointMonitorExceptionCase", 
                             "Ignoring current HTTP Callout, due to exception coming.", e);
    }
    finally
    {
      // Rethrown from finally, so the original throwable also propagates after any Exception
      // caught and logged above.
      throw throwableObj;
    }
  }
  
  /**
   * Normal exit path: it does not check for a start time of 0, unlike the exception handler. Any
   * Exception is logged and swallowed so that the instrumented call is unaffected.
   */
  public static void handleHTTPMemcachedBackendCallExit()
  {
    try
    {
      if(!validateCondition())
      {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
        {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPBackendCallMonitor called."
                + " Returning as conditions are failed.");
        }
        return;
      }
      double duration = System.nanoTime() - NDSys.tlTierStartTimeInNano.get();
      duration = ((long) (duration / 1000.0)) / 1000.0;
      
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","Generated vector for Memecached Callout is MemCache");
      }
      NDBackendMonitor.updateBackendMonitoringData(NDSys.tlTierBackendName.get(), duration, true);
      
      // The sub-type goes in the id position of the record. The URL resource id set at entry is
      // passed last.
      appendBackendCallOutInfoIn2Record(NDSys.tlTierBackendName.get(), duration, NDSys.tlTierBackendType.get(), 
      NDSys.tlBackendSubType.get(), NDSys.tlTierStartTime.get(), NDSys.tlTierBackendURL.get());
      NDSys.clearAllCalloutThreadLocals();
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleHTTPMemcachedBackendCallExit", 
                             "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  /*
   * for HTTP Callout. 
   */
  public static String handleHTTPBackendCall(URL urlObj, long startTime, long startTimeInNano)
  {
    // When validation fails, nothing is stored and null is returned, so no transaction id is
    // produced for the header.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPBackendCall called."
              + " Returning as conditions are failed.");
      }
      return null;
    }
    // Type 0x01 is the same HTTP type written as 1 by the other handlers. The transaction id is
    // generated only after the callout info has been stored.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 
    0x01, urlObj);
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPBackendCall called."
            + " tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  /**
   * Uses the target depth and test run check instead of validateCondition, and stores no callout
   * info. It only produces the transaction id.
   */
  public static String handleHTTPSpringRestTemplateBackendCall()
  {
    if(NDSys.tlTargetDepth.get() == 0 || NDSys.currentTestRun != NDSys.tlTestRunNumber.get())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1
          && Server.InstrumentationBusy)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPSpringRestTemplateBackendCall called."
              + " Returning null."
              + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
              + ", currentTestRun= " + NDSys.currentTestRun
              + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
      }
      return null;
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPSpringRestTemplateBackendCall called."
            + " tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  public static void parseAndSetAutoInstrumentationMode(final String mode)
  {
    try
    {
      // Surrounding whitespace is ignored, so " 1 " enables it. Any other integer disables it. A
      // non-numeric or null mode lands in the catch and leaves the previous value in place.
      int value = Integer.parseInt(mode.trim());
      if(value == 1)
      {
        enableAutoInstrumentation = 1;
      }
      else
      {
        enableAutoInstrumentation = 0;
      }
    }
    catch(Exception ex)
    {
      if(bciTraceLevel > 1)
      {
        NDListener.logBCIError("NA", "Inalid Value provided for autoInstrumentation flag in nd.conf. BCI will ignore this");
      }
    }
  }
  
  public static int getEnableAutoInstrumentation()
  {
    return enableAutoInstrumentation;
  }
  
  //HTTP Call Without header
  public static void handleHTTPBackendCallWithoutHeaders(URL urlObj, long startTime, long startTimeInNano)
  {
    // Same entry checks as the header variants, but it returns nothing, so no transaction id is
    // generated for this callout.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPBackendCall1 called."
              + " Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHTTPBackendCall called."
              + " Returning as startTime is found 0."
              + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
              + ", currentTestRun= " + NDSys.currentTestRun
              + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
      }
      return;
    }
    
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 
    0x01, urlObj);
  }
  
  /** get the HTTP Header getTierCallTrxId **/	
  public static String getTierCalloutHeaderValue()
  {
    // Returns null when the target depth is 0 or the thread's test run differs from the global
    // one. Otherwise it returns the value from getTierCallTrxId.
    if(NDSys.tlTargetDepth.get() == 0 || NDSys.currentTestRun != NDSys.tlTestRunNumber.get())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1
          && Server.InstrumentationBusy)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHessianBackendCall called."
              + " Returning null."
              + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
              + ", currentTestRun= " + NDSys.currentTestRun
              + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
      }
      return null;
    }
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHessianBackendCall called."
            + " tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }

  /**
   * Skips validateCondition and the start time check. It assigns its own sequence number and
   * stores the callout with backend type 17.
   */
  public static void handleHazelCastBackendCall(String collectionName, String serviceName, long startTime, long startTimeInNano)
  {
    try
    {
      // Incremented before it is copied, so the stored callout number is never the initial 0.
      NDSys.seqNum.set(NDSys.seqNum.get() + 1);
      NDSys.tlSeqNumberForTierCallOut.set(NDSys.seqNum.get());
      String backendname = NDBackendManager.generateHazelCastBackendName(collectionName, serviceName);
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 17);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleApacheCxfCallMethodCall", 
                             "Ignoring current HTTP Callout, due to exception coming.", e);
    }
  }
  
  // Feign Client
  // This is to handle HTTPBackend call. Starts here and ends at exit method
  public static void handleFeignClientCallout(String url, long startTime, long startTimeInNano)
  {
    // Starts an HTTP callout that an exit method completes later. A start time of 0 is rejected
    // before anything is stored.
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleFeignClientCallout called."
              + " Returning as conditions are failed.");
      }
      return;
    }

    if (startTime == 0)
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleFeignClientCallout called."
              + " Returning as startTime is found 0."
              + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
              + ", currentTestRun= " + NDSys.currentTestRun
              + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
      }
      return;
    }
    
    // The backend name comes from the URL string instead of the fixed "HTTP_" prefix used by the
    // URL-object handlers.
    String backendName = NDBackendManager.generateHTTPBackendName(url);
    
    //Saving ThreadLocal Values for  Record
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
  }
  
  // Hessian
  // This is to handle HTTPBackend call. Starts here and ends at exit method
  // Start time of hessian call
  public static void handleHessianBackendCall(long startTime, long startTimeInNano, URL urlObj)
  { 
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleHessianBackendCall called."
              + " Returning as conditions are failed.");
      }
      return;
    }

    // urlObj must not be null, since getQuery is called on it. The query check only changes the
    // trace text, not what is stored.
    if(null != urlObj.getQuery())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","Hessian Callout occurs Here. Where URL = " + urlObj.toString()
              + " Host : " + urlObj.getHost()
              + " Port : " + urlObj.getPort()
              + " Query : " + urlObj.getQuery());
      }
    }
    else
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","Hessian Callout occurs Here. Where URL = " + urlObj.toString()
              + " Host : " + urlObj.getHost()
              + " Port : " + urlObj.getPort()
              + " Query : " + "NotAvailable");
      }
    }
    NDSys.showStackTrace(urlObj.toString());
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, urlObj);
  }
  
 
  //APACHE HTTP Libraries URI Instance Parameter
  public static String handleApacheHTTPBackendCall(long startTime, long startTimeInNano, String host, int port, Object urlObj)
  {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleApacheHTTPBackendCall called."
              + " Returning as conditions are failed.");
      }
      return null;
    }
	// The host is used as the resource URL unless a URL object is supplied, in which case its
	// toString form replaces it.
	String backendResourceURL = host;
	
	if (null != urlObj)
	{
		backendResourceURL = urlObj.toString();
	}

    
    long resourceID = 0;
      // The per-thread builder borrowed from NDSQLProcessor is emptied before use and again after
      // use, so its other users never see URL text in it.
      StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
     //clear sbb
      sbb.setLength(0);    
      escapeHTML(sbb, backendResourceURL);
      String escapeURL = sbb.toString();
      // The escaped URL maps to a numeric resource id, which is stored in tlTierBackendURL so that
      // the callout record can append it as its last field.
      resourceID = checkAndProcessResourceURl(escapeURL);
      sbb.setLength(0);    
    /*
     * Set the resource id of the backend URL for the callout record.
     */
 
    tlTierBackendURL.set(resourceID);
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 1, host, port);
    
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleApacheHTTPBackendCall called."
            + " tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  // IBM HTTP Adaptor Classes 
  /*
   * for HTTP Callout. 
   */
  public static String handleIBMHTTPAdapterBackendCall(String host, int port, String scheme, long startTime, long startTimeInNano)
  {
    if(!validateCondition())
    {
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleIBMHTTPAdapterBackendCall called."
              + " Returning as conditions are failed.");
      }
      return null;
    }
    
    // This overload also takes the scheme. The transaction id is produced only after the callout
    // info has been stored.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 
                                 0x01, host, port, scheme);
    
    String tierCalltrxID = NDSys.getTierCallTrxId();
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleIBMHTTPAdapterBackendCall called."
            + " tierCalltrxID: " + tierCalltrxID);
    }
    return tierCalltrxID;
  }
  
  public static String handleForceFullyHTTPSpringRestTemplateBackendCall()
  {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleForceFullyHTTPSpringRestTemplateBackendCall called."
            + " tlSeqNumberForTierCallOut: " + tlSeqNumberForTierCallOut.get());
    }
    //reset it 
    NDSys.tlSeqNumberForTierCallOut.set(0l);
    // Resetting the sequence number to 0 first means the header value is computed without the
    // previous callout's number. The null gate is the one in getTierCalloutHeaderValue.
    return NDSys.getTierCalloutHeaderValue();
  }
  
 //HTTP Call With Header parameters
  public static String handleHTTPBackendCallWithHeaders(URI uriObj, long startTime, long startTimeInNano)
 {
	  
	  if(!validateCondition())
	     {
	       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
	       {
	           NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleJCHTTPBackendCall"
	               + " called. Returning as conditions are failed.");
	       }
	       return null;
	     }

	   // The URI variant rejects a start time of 0 before anything is stored. In that case it
	   // returns null, so no header value is produced.
	   if (startTime == 0)
	     {
	       if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
	       {
	           NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleJCHTTPBackendCall called."
	               + " Returning as startTime is found 0."
	               + " LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get()
	               + ", currentTestRun= " + NDSys.currentTestRun
	               + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
	       }
	       return null;
	     }
	    
	    // Stores the callout as HTTP type 0x01 from the URI. Only then is the transaction id
	    // generated and returned for the request header.
	    saveBackendInfoInThreadLocal(startTime, startTimeInNano, "HTTP_", 0x01, uriObj);
	    
	    String tierCalltrxID = NDSys.getTierCallTrxId();

	     if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
	     {
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "","handleJCHTTPBackendCall called."
	            + " tierCalltrxID: " + tierCalltrxID);
	     }
	     return tierCalltrxID;
  }

}

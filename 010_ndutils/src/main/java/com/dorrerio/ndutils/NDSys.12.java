/*
 * Records method-exit events for the current thread's flow path and collects bound SQL parameters
 * keyed by a statement object's hash. Per-thread state lives in the ThreadLocal fields: depth,
 * counts, test-run number, target depth and tier-callout data. dumpServiceMethodExit and
 * dumpMethodExit read that state through a chain of early-return filters: repeated call, test-run
 * mismatch, monitor-only method, and depth or count limits. When all filters pass, they compute
 * CPU, wait and sync times and hand them to dumpMethodExitRecord, which advances the per-thread
 * sequence number and writes to the flow path blob. The SQL parameter methods share one static map
 * under its own lock, and the escape helpers rewrite separator characters in text.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, so state is either shared by every thread through plain static fields or
 * kept per thread in the ThreadLocal fields below.
 */
public class NDSys {
  /**
   * Shared instance whose auto-instrumentation object dumpMethodExitRecord reads in debug session
   * mode.
   */
  public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();

  /**
   * Set by setDumpOptions and read back by getDumpFileOption.
   */
  private static boolean dumpFileOption = false;
  private static boolean dumpSocketOption = true;
  private static final HashMap<Object, List<String>> HashCodeParamMap = new HashMap<Object, List<String>>();  //Key -> hashcode of sql object ; Value -> parameter details
  /**
   * Every dump*SQLParameter method writes this inside the HashCodeParamMap lock and adds it to a
   * list straight away, so outside that lock it holds only the last value written.
   */
  private static String parameterValue = "";

  //Limits on the number of methods recorded in a flow path
  private static int bciMaxServiceMethodsPerFP = 100;
  /**
   * Public, unlike the service limit, so other code can change it; dumpMethodExit skips exits
   * while the thread's count is above it, e.g. a count of 5001 with the default 5000.
   */
  public static int bciMaxNonServiceMethodsPerFP = 5000;

  /**
   * dumpServiceMethodExit dumps only while this is between 1 and tlTargetDepth inclusive, and
   * flushes coherence, grouped SQL and tier callout data when it is exactly 1.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() { // Current Touched depth
    protected Integer initialValue() {
      return fpCounter;
    }
  };
  
  /**
   * Compared against bciMaxServiceMethodsPerFP in dumpServiceMethodExit, which lowers it by one
   * each time it skips a record for being over that limit.
   */
  private static ThreadLocal<Integer> tlServiceMethodCount = new ThreadLocal<Integer>(){ // total no. of Touched service methods
    protected Integer initialValue() {
      return 0;
    }
  };

  /**
   * Compared against bciMaxNonServiceMethodsPerFP in dumpMethodExit, which lowers it by one on
   * each skipped record.
   */
  public static ThreadLocal<Integer> tlNonServiceMethodCount = new ThreadLocal<Integer>(){ // total no. of Transversed methods 
    protected Integer initialValue() {
      return 0;
    } 
  };  
  
  /**
   * Per-thread scratch buffer, initial capacity 16384 chars, reused by escapeHTMLForBackend, which
   * empties it on every call.
   */
  public static ThreadLocal<StringBuilder> backendMetaRecord = new ThreadLocal<StringBuilder>() {
      @Override
      protected StringBuilder initialValue()
      {
          return new StringBuilder(16384);
      }
  };

  /**
   * The test run this thread's current request belongs to; exits are dumped only while it equals
   * currentTestRun.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0l;
    }
  };

  /**
   * Incremented once per exit record in dumpMethodExitRecord, before the blob update;
   * getThreadLocalSeqNumber exposes it.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return new Long(0);
    }
  };

  /**
   * Null until set elsewhere; dumpMethodExit returns early while it is null.
   */
  public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() {
    protected NDBTConfigModel.BTThreashold initialValue() {
      return null;
    }
  };

  /**
   * Type of a pending tier callout; together with the subtype, start time, name and URL below it
   * is reported by dumpServiceMethodExit at depth 1, followed by a call to
   * clearAllCalloutThreadLocals.
   */
  public static ThreadLocal<Integer> tlTierBackendType = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return -1;
    }
  };
  
  /**
   * An empty or null name makes dumpServiceMethodExit skip the tier report.
   */
  public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };
  
  /**
   * Compared with System.currentTimeMillis(), so the callout duration is now minus this value.
   */
  public static ThreadLocal<Long> tlTierStartTime = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0L;
    }
  };
  
  public static ThreadLocal<Long> tlBackendSubType = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return -1L;
    }
  };
  
  public static ThreadLocal<Long> tlTierBackendURL = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0L;
    }
  };
  
  /**
   * Shared by all threads; each thread's tlTestRunNumber must equal it for that thread's exits to
   * be dumped.
   */
  public static long currentTestRun = 0;
  /**
   * Checked by dumpMethodExit together with isCaptureMethodForAllFP; dumpServiceMethodExit only
   * prints it in traces.
   */
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * Upper depth bound used by dumpServiceMethodExit; the default 9999 lets almost any depth
   * through.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return 9999; // Default Value
    }
  };

  /**
   * Gates the diagnostic traces: above 1 for most skipped exits, above 2 for limit hits, above 4
   * for successful service dumps and the capture-disabled skip.
   */
  public static int bciTraceLevel;
  
  /**
   * Exit hook for service methods: it filters the call, flushes per-flowpath buffers at the
   * outermost level, then writes the exit record from the start values the caller passes.
   */
  public static void dumpServiceMethodExit(int mid, long tid, long startCpuTime, long startTime, long startWaitTime, long startSyncTime) {
    //A zero start time means the exit record has already been dumped
    if (startTime == 0) 
    {
      if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpServiceMethodExit called. startTime is found 0. It means exit record is called twice. Hence returning.");
      return;
    }
    // Wall-clock elapsed milliseconds narrowed to int, e.g. a start of 1000 and a current time of
    // 1250 give 250.
    int duration = (int)(System.currentTimeMillis() - startTime);

    //If this method is monitored, update its duration in the methodMonitor table
    int monitoringMethodID =  NDMethodManager.getMethodMonitorId(mid);

    // Monitoring is updated before any flow path filter, so monitored methods still get their
    // duration when no exit record is written.
    if(monitoringMethodID != -1){//Means method already added
      NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration);
    }

    if(currentTestRun != tlTestRunNumber.get())  // Flow path is only dumped in the same Testrun as the current request
    {
      if(bciTraceLevel > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method exit because of Testrun not matched with localTestrun of currentReq. LocalTR= " + tlTestRunNumber.get() + ", curentTR= " + currentTestRun + " trxid: " + trxId.get());
      return;
    }

    // Methods registered only for monitoring stop here, after their monitor update.
    if(!NDMethodManager.isMethodForFp(mid)){
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return ;
    }
   
    //If current depth of method (tlServiceMethodDepth) is below 1 or more than targetDepth (tlTargetDepth) then its data is not captured
    if(tlServiceMethodDepth.get() < 1 ||  tlServiceMethodDepth.get() > tlTargetDepth.get()) 
    {
      if(bciTraceLevel > 1 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method exit because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get() + " trxid: " + trxId.get() );
      return;
    }
    else
    {
      //Limit the number of nested methods recorded in flow path
      if(tlServiceMethodCount.get() > bciMaxServiceMethodsPerFP)
      {
        if(bciTraceLevel > 2 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method exit Record . serviceMethodCount (" + tlServiceMethodCount.get() + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + "). LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get() + ", tlTargetDepth.get() = " + tlTargetDepth.get());
        // Each skipped exit lowers the count by one; with the default limit of 100 a count of 101
        // becomes 100 here.
        tlServiceMethodCount.set(tlServiceMethodCount.get() - 1);
        return;
      }
   
      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping service method exit because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get() + " trxid: " + trxId.get() );
    }

    // Depth 1 is the outermost counted level; a start value of -99 in any of the three time
    // arguments also forces the flush, and coherence calls are flushed before grouped SQL.
    if (tlServiceMethodDepth.get() == 1 || startCpuTime == -99 || startWaitTime == -99 || startSyncTime == -99) {
      NDThreadBackendCalloutManager.handleExitOfCoherenceCallForCurrFlowpath();  // Dumps Coherence metadata Calls
    }

    if (tlServiceMethodDepth.get() == 1 || startCpuTime == -99 || startWaitTime == -99 || startSyncTime == -99) {
      NDSQLProcessor.handleExitOfGroupedQueryForCurrFlowpath();  // Dumps Grouped SQL
    }
    // Runs only at depth 1 with a non-empty name; a null or empty name skips the tier report.
    if (tlServiceMethodDepth.get() == 1 && !"".equals(tlTierBackendName.get()) && null != tlTierBackendName.get()) {
            // The callout's own duration is measured from tlTierStartTime, while the backend
            // monitor below receives the method's duration instead.
            int calloutDuration = (int) (System.currentTimeMillis() - tlTierStartTime.get());
            //Tier call out metadata information updated only on level 1
      NDBackendMonitor.updateBackendMonitoringData(tlTierBackendName.get(),  duration, false);
      appendBackendCallOutInfoIn2RecordError(tlTierBackendName.get(), calloutDuration, tlTierBackendType.get(), tlBackendSubType.get(), tlTierStartTime.get(), 0, tlTierBackendURL.get());
      clearAllCalloutThreadLocals();
    }



    // Computed only after every filter has passed, so skipped exits never pay for these lookups.
    long cpuTime = getTotalMethodCPUTime(startCpuTime);
    long waitTime = getTotalMethodWaitTime(startWaitTime, tid, mid);
    long syncTime = getTotalMethodSyncTime(startSyncTime, tid, mid);

    dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime);
  }
  
  /**
   * Common writer for both exit paths; in debug session mode it also tallies calls and duration
   * per method signature.
   */
  private static void dumpMethodExitRecord(int mid, long tid, long cpuTime, int duration, long startTime, long waitTime, long syncTime)
  {
    try {
      if(NDSettings.ndASSettings.isDebugSessionMode()){
        // The signature string looked up by mid is the key of the tally map.
        String fqm = NDHelper.mlookup.get(mid);
        NDAutoInstrumentation autoInstrumentation = ndAutoSensorUsingStackTrace.getAutoInstrumentation();
        if(null != autoInstrumentation){
          // Only signatures containing '(' are tallied; others are traced when the
          // auto-instrumentation trace level is above 0 and skipped.
          int idxMethodParams = fqm.indexOf('(');
          if(idxMethodParams != -1){
            Counter countObj = autoInstrumentation.autoFlowpathInstrMap.get(fqm);
            // The first exit of a signature creates and stores its Counter; every exit then bumps
            // that counter's count and adds its duration.
            if(countObj == null){
              countObj = new Counter(fqm);
              autoInstrumentation.autoFlowpathInstrMap.put(fqm, countObj);
              if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Object New :" + countObj.getFqm() + " count :" + countObj.getCount() + " duration  :" + countObj.getDuration() + " added in the autoFlowpathInstrMap");
            }
            countObj.incrementCount();
            countObj.addDuration(duration);
          }else{
            if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitRecord | not able to put Fqm in autoFlowpathInstrMap for Debug Session");
            }
          }
        }
      }
      // Advanced before the blob update, so it still moves forward if that update throws.
      seqNum.set(seqNum.get() + 1);

    	  // Writes the exit into the flow path named by getTrxId().
    	  NDFlowpathGenerator.updateFPSeqBlob(getTrxId(), duration, mid, startTime, 1L, -2L, cpuTime, -1L, waitTime, syncTime);

    } catch (Exception e) {
      // Exceptions are logged and not rethrown, so a failed dump never reaches the caller.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExitRecord", "Error in dumping method exit. Method : " + mid, e);
    }

  }

  /**
   * Exit hook for non-service methods: it applies the same filters as dumpServiceMethodExit
   * without the depth range and buffer flushes, adds a capture check, and runs it all inside one
   * try block.
   */
  public static void dumpMethodExit(int mid, long tid, long startCpuTime, long startTime, long startWaitTime, long startSyncTime) {
    int duration = 0;
    try {
      if (startTime == 0) 
      {
        if(bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExit called. startTime is found 0. It means exit record is called twice. Hence returning.");
        return;
      }
      duration = (int)(System.currentTimeMillis() - startTime);
      //If this method is monitored, update its duration in the methodMonitor table
      int monitoringMethodID =  NDMethodManager.getMethodMonitorId(mid);
      if(monitoringMethodID != -1){//Means method already added
        NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration);
      }
      if(currentTestRun != tlTestRunNumber.get())  // Flow path is only dumped in the same Testrun as the current request
      {
        if(bciTraceLevel > 1 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + tlLogCompleteFlowPath.get() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + tlTestRunNumber.get() + " flowpathInstanceID=" + trxId.get()); 
        return;
      }
      // && binds tighter than ||, so this returns when both complete-flowpath logging and
      // isCaptureMethodForAllFP() are false, or whenever no BT threshold object is set.
      if (!tlLogCompleteFlowPath.get() && !isCaptureMethodForAllFP() || null == tlBTObj.get()) {
        if(bciTraceLevel > 4 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + tlLogCompleteFlowPath.get() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + tlTestRunNumber.get() + " flowpathInstanceID=" + trxId.get()); 
        return;
      }

      if(!NDMethodManager.isMethodForFp(mid)){
        if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
        return ;
      }
      
      //Limit the number of nested methods recorded in flow path
      if(tlNonServiceMethodCount.get() > bciMaxNonServiceMethodsPerFP) {
        if(bciTraceLevel > 2 && Server.InstrumentationBusy)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping  Method exit Record . nonServiceMethodCount (" + tlNonServiceMethodCount.get() + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get() + ", tlTargetDepth.get() = " + tlTargetDepth.get());
        // Same decrement as the service path; with the default 5000 a count of 5001 becomes 5000.
        tlNonServiceMethodCount.set(tlNonServiceMethodCount.get() - 1);
        return;
      }
      
      long cpuTime = getTotalMethodCPUTime(startCpuTime);
      long waitTime = getTotalMethodWaitTime(startWaitTime, tid, mid);
      long syncTime = getTotalMethodSyncTime(startSyncTime, tid, mid);
      dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime);
    } catch (Exception e) {
      // The error is logged as text without the exception object and is not rethrown.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExit", "whole error in method exit record:" + e);
    }
  }



  /**
   * Stores one int bind value as "index,value" in the list keyed by the statement object's
   * unsigned hash.
   */
  public static void dumpIntegerSQLParameter(int index, int parameter, Object dumpSQLParameterhashcode) {
    // Masking with 0xffffffffL reads the 32-bit hash as unsigned, e.g. a hashCode of -1 becomes
    // 4294967295; keys are boxed Long, so readers must build the key the same way.
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    // The shared static parameterValue is written and added to the list under the map's lock, so
    // each call adds its own value.
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;
    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      // Binding index 1 starts a new parameter set, so the old list is emptied first; e.g. binding
      // 1, 2 and then 1 again leaves only the new index 1 entry.
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      // The first value seen for this hash creates its list.
      List<String> integerValueList = new ArrayList<String>();
      integerValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, integerValueList);
    }
    }
  }

  public static void dumpStringSQLParameter(int index, String parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    // Each entry has the form "index,value", so commas and semicolons inside the value become
    // underscores to keep the separators unambiguous. For example, "a,b;c" at index 2 is stored as
    // "2,a_b_c". A null parameter is stored as "null".
    if (parameter != null) {
      parameter = parameter.replace(";", "_").replace(",", "_");
    }
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;

    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> stringValueList = new ArrayList<String>();
      stringValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, stringValueList);
    }
    }
  }

  /**
   * Same keying and index-1 reset as dumpIntegerSQLParameter; the long is written in decimal.
   */
  public static void dumpLongSQLParameter(int index, long parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;

    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> longValueList = new ArrayList<String>();
      longValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, longValueList);
    }
    }
  }


  /**
   * Float text comes from string concatenation, e.g. index 3 and 1.5f give "3,1.5".
   */
  public static void dumpFloatSQLParameter(int index, float parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;

    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> floatValueList = new ArrayList<String>();
      floatValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, floatValueList);
    }
    }
  }


  /**
   * Stored as "index,true" or "index,false".
   */
  public static void dumpBooleanSQLParameter(int index, boolean parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;

    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> booleanValueList = new ArrayList<String>();
      booleanValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, booleanValueList);
    }
    }
  }


  /**
   * java.sql.Date concatenates as yyyy-mm-dd, so the value holds no comma; a null date is stored
   * as "index,null".
   */
  public static void dumpDateSQLParameter(int index, Date parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;

    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> dateValueList = new ArrayList<String>();
      dateValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, dateValueList);
    }
    }
  }

  /**
   * Timestamp text has the form yyyy-mm-dd hh:mm:ss.fffffffff, which holds no comma; a null value
   * is stored as "index,null".
   */
  public static void dumpTimeStampSQLParameter(int index, Timestamp parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;
    
    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> timeStampValueList = new ArrayList<String>();
      timeStampValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, timeStampValueList);
    }
    }
  }

  /**
   * The parameter is a boxed Double, so null is accepted and stored as "index,null".
   */
  public static void dumpDoubleSQLParameter(int index, Double parameter, Object dumpSQLParameterhashcode) {
    long UnSignedhash = (long) (dumpSQLParameterhashcode.hashCode()) & 0xffffffffL;
    synchronized (HashCodeParamMap) {
    parameterValue = index + "," + parameter;
    
    if (HashCodeParamMap.containsKey(UnSignedhash)) {
      if (index == 1) {
        (HashCodeParamMap.get(UnSignedhash)).clear();
      }
      (HashCodeParamMap.get(UnSignedhash)).add(parameterValue);
    } else {
      List<String> doubleValueList = new ArrayList<String>();
      doubleValueList.add(parameterValue);
      HashCodeParamMap.put(UnSignedhash, doubleValueList);
    }
    }
  }

  /**
   * Appends msgData to the caller's builder with comma, pipe, both quote marks, backslash and
   * newline turned into decimal numeric references, e.g. "a,b" becomes "a&#044;b"; existing
   * builder content is kept, and a null msgData throws NullPointerException.
   */
  public static void escapeHTML(StringBuilder sb, String msgData) {
    char c;
    int n = msgData.length();
    for(int i = 0; i<n;i++){
      c=msgData.charAt(i);
      switch (c) {
        case ',':
          sb.append("&#044;");
          break;
        case '|':
          sb.append("&#124;");
          break;
        case '"':
          sb.append("&#034;");
          break;
        case '\'':
          sb.append("&#039;");
          break;
        case '\\':
          sb.append("&#092;");
          break;
        case '\n':
          sb.append("&#010;");
          break;
        default:
          sb.append(c);
          break;
      }
    }
  }

  /**
   * Like escapeHTML but also escapes ':' and '.', and builds in the thread's backendMetaRecord
   * buffer, e.g. "db.host:5432" returns "db&#46;host&#58;5432".
   */
  public static String escapeHTMLForBackend(String msgData) {
      char c;
      int n = msgData.length();
      StringBuilder sb = NDSys.backendMetaRecord.get();
      // Clearing first discards whatever the thread had in backendMetaRecord, so a caller must not
      // be building into that buffer across this call.
      sb.setLength(0);
      for (int i = 0; i < n; i++) {
          c = msgData.charAt(i);
          switch (c) {
              case ',':
                  sb.append("&#044;");
                  break;
              case ':':
                  sb.append("&#58;");
                  break;
              case '.':
                  sb.append("&#46;");
                  break;
              case '|':
                  sb.append("&#124;");
                  break;
              case '"':
                  sb.append("&#034;");
                  break;
              case '\'':
                  sb.append("&#039;");
                  break;
              case '\\':
                  sb.append("&#092;");
                  break;
              case '\n':
                  sb.append("&#010;");
                  break;
              default:
                  sb.append(c);
                  break;
          }
      }
      // Returns a new String, so the buffer can be reused by the next call.
      return sb.toString();
  }
  
  /**
   * Replaces the same six characters as escapeHTML with a single space, keeping the length
   * unchanged, e.g. "a,b|c" becomes "a b c".
   */
  public static void escapeHTMLForAutoSensor(StringBuilder sb, String msgData) {
    char c;
    int n = msgData.length();
    for(int i = 0; i<n;i++){
      c=msgData.charAt(i);
      switch (c) {
        case ',':
          sb.append(" ");
          break;
        case '|':
          sb.append(" ");
          break;
        case '"':
          sb.append(" ");
          break;
        case '\'':
          sb.append(" ");
          break;
        case '\\':
          sb.append(" ");
          break;
        case '\n':
          sb.append(" ");
          break;
        default:
          sb.append(c);
          break;
      }
    }
  }

  /**
   * Plain static writes with no synchronization; both options are shared by all threads.
   */
  public static void setDumpOptions(boolean dumpInFile, boolean dumpOnSocket) {
    dumpFileOption = dumpInFile;
    dumpSocketOption = dumpOnSocket;
  }

  public static boolean getDumpFileOption() {
    return dumpFileOption;
  }
  
  public static boolean getDumpSocketOption() {
    return true;
  }

  /**
   * Returns trxId.get(), the id that dumpMethodExitRecord passes to the flow path blob.
   */
  public static String getTrxId() {
    return trxId.get();
  }

  /**
   * Returns the same value as getThreadLocalServiceMethodDepth.
   */
  public static int getFpActive() {
    return tlServiceMethodDepth.get();
  }
  
  public static long getCurrentTestRun() {
    return currentTestRun;
  }
  
  /**
   * Compare with getCurrentTestRun to tell whether this thread's exits pass the test-run filter.
   */
  public static long getThreadLocalTestRunNumber() {
    return tlTestRunNumber.get();
  }
  
  public static int getThreadLocalServiceMethodDepth() {
    return tlServiceMethodDepth.get();
  }
  
  /**
   * Defaults to 9999 until set for the thread.
   */
  public static int getThreadLocalTargetDepth() {
    return tlTargetDepth.get();
  }

 public static boolean getThreadLocalLogCompleteFlowPath() {
    return tlLogCompleteFlowPath.get();
  }

 /**
  * Counts exit records this thread has sent through dumpMethodExitRecord since the value was last
  * reset.
  */
 public static long getThreadLocalSeqNumber() {
    return seqNum.get();
  }
}

/*
 * Decides, for each new request on a thread, how deeply the new flowpath is traced and which ids
 * and header values it carries. generateNewFlowpath (or its redirect variant) counts the flowpath,
 * closes out timing for the previous one, and resets the thread-local state.
 * handleNewFlowpathNonNS then reads the cavNVCookie session string to continue or restart a
 * session. It picks full, level-one or excluded tracing from the session percentage, and
 * checkAndSetFlowpathInstanceIDS sets the ids through an NS or a non-NS path. All per-request
 * state lives in ThreadLocals, so each step must run on the request's own thread, in this order.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.io.File;
import java.io.FileFilter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class NDSys {

    /**
     * Appended by MyFormatter after every log message.
     */
    private static String newline;
    /**
     * 30 * 60 * 1000 = 1,800,000, compared in handleNewFlowpathNonNS against an idle time in
     * milliseconds, so it acts as 30 minutes; zero turns the idle check off.
     */
    private static long ndSessionIdleTimeOutSecs = (30 * 60 * 1000L);
    /**
     * Static and shared by all threads; once it reaches 100, cookie parse errors are no longer
     * logged.
     */
    public  static int coookiecorruptCount = 0;
    /**
     * Session id for the current thread, set on every new flowpath either from the cookie or from
     * the current trxId value.
     */
    public static ThreadLocal<String> tlNdSid = new ThreadLocal<String>() { 
        protected String initialValue() { 
          return ""; 
      } 
    };
    /**
     * Flowpath type for the thread; value 4 makes the non-NS id path keep the current trxId as the
     * first-tier id before removing it.
     */
    public static ThreadLocal<Integer> tlFlowpathType = new ThreadLocal<Integer>() { 
        protected Integer initialValue() { 
          return 1; 
      } 
    };
    /**
     * Flowpath count of the current session including this one: the cookie's count plus one, or 1
     * after a session restart.
     */
    public static ThreadLocal<Integer> tlNDSessionFPCount = new ThreadLocal<Integer>() { 
        protected Integer initialValue() { 
          return 0; 
      } 
    };
    /**
     * Set to true when the incoming instance id is "f" in any case; while true, excluded flowpaths
     * still get level-one tracing.
     */
    public static ThreadLocal<Boolean> tlSyntheticMonitor = new ThreadLocal<Boolean>() { 
        protected Boolean initialValue() { 
          return false; 
      } 
    };
    /**
     * Starts from fpCounter and goes up by one after the non-NS id setup and after an excluded
     * flowpath when global logging is off.
     */
    public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>(){
        protected Integer initialValue(){
            return fpCounter;
        } 
    };    
    /**
     * Reset to 0 for each new flowpath.
     */
    private static ThreadLocal<Integer> tlServiceMethodCount = new ThreadLocal<Integer>() { 
        protected Integer initialValue() { 
          return 0; 
      } 
    };
    /**
     * Reset to 0 for each new flowpath, in both the normal and the redirect path.
     */
    public static ThreadLocal<Integer> tlNonServiceMethodCount = new ThreadLocal<Integer>(){
        protected Integer initialValue(){
            return 0;
        }
    };

    /**
     * Gets currentTestRun in the non-NS id path, so each flowpath records the test run it started
     * in.
     */
    public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
        protected Long initialValue() {
            return 0L;
        }
    };
	/**
	 * Sequence prefix; defaults to the thread id as a decimal string, and an NS2 instance id
	 * replaces it with its callout token; remove() makes the next get() recompute the thread id.
	 */
	public static ThreadLocal<String> seqPfx = new ThreadLocal<String>() { 
        protected String  initialValue() {
            Thread cThread = Thread.currentThread();
            long threadId = cThread.getId();
            return String.valueOf(threadId);
        }
    };
    /**
     * Sequence counter; removed on each new flowpath so the next get() starts again at 0.
     */
    public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>(){
        protected Long  initialValue() { return new Long(0);}
    };
    
    /**
     * Business-transaction threshold of the thread; removed when a flowpath is fully excluded.
     */
    public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>(){
        protected NDBTConfigModel.BTThreashold  initialValue() { return null;}
    };
    public static long currentTestRun = 0;
    /**
     * Any value above 0 makes excluded flowpaths fall back to level-one tracing instead of none.
     */
    public static Integer enableForcedFlowpathChainMode = 1;
    /**
     * Id of the first-tier flowpath; set from an NS2 id, a synthetic "f" id, or the current trxId
     * for type 4.
     */
    public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() { 
        protected String initialValue() { 
          return ""; 
        } 
    };
    /**
     * True only when the flowpath is fully traced; the redirect path reuses it to repeat the
     * earlier decision.
     */
    public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>(){
        protected Boolean  initialValue() { return false;}
    };
    
    /**
     * Depth limit for tracing: 9999 until first set, entryMethodMaxDepth for included flowpaths, 1
     * for level-one and 0 for excluded.
     */
    public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>(){
        protected Integer  initialValue() { return 9999;}
    };
    /**
     * Counts calls to both generate methods across all threads.
     */
    private static long totalNewFlowpathCount;
    /**
     * Percent of sessions to instrument: exactly 100 includes all, strictly between 0 and 100
     * samples, and any other value, such as 0, excludes all.
     */
    private static float bciInstrSessionPctVal;
    public static int bciTraceLevel;
    /**
     * Depth limit given to included flowpaths and set as the default at the start of each new
     * flowpath.
     */
    private static int entryMethodMaxDepth;
    /**
     * When true, excluded flowpaths get level-one tracing.
     */
    private static boolean logLevelOneFpMethod;
    /**
     * 1 means CPU time per flowpath, 2 per method, 3 both; any other value means neither.
     */
    public static int enableCpuTime;
    /**
     * Same coding as enableCpuTime, applied to wait and sync time break down.
     */
    public static int enableMethodBreakDownTime;
    
    /**
     * Counts the flowpath, collects timing of the previous flowpath, resets per-thread depth,
     * counters and sequence state, then hands the instance id and cookie to
     * handleNewFlowpathNonNS.
     */
    private static void generateNewFlowpath(final String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader, final String cavNVCookie) {
        totalNewFlowpathCount++; // counting new flowpaths

        // Timing for the previous flowpath is collected first, before the thread-local resets
        // below.
        if (isCpuAtFlowpathLevel())
               checkAndGetFPCPUTime(false); // getting cpu time of last flowpath


        if (isMethodBreakDownAtFlowpathLevel()) {
            checkAndGetFPWaitTime(false);//getting wait time of previous flowpath
            checkAndGetFPSyncTime(false);//getting sync time of previous flowpath
        }

        if (bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateNewFlowpath method called. Where fpID = " + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount);

        }

        // Defaults before the sampling decision: not complete, depth entryMethodMaxDepth; the
        // handlers called below overwrite both.
        tlLogCompleteFlowPath.set(false);
        tlTargetDepth.set(NDSys.entryMethodMaxDepth);
        tlNonServiceMethodCount.set(0);
        tlServiceMethodCount .set(0);
        // After removal, seqPfx falls back to the thread id and seqNum to 0 on their next read.
        seqPfx.remove();
        seqNum.remove();
        NDFlowpathGenerator.tlIsFPHeaderDumped.set(false);

        handleNewFlowpathNonNS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, cavNVCookie);
        if (bciTraceLevel > 3) {
            // trxId is read after the handling, so this logs the id the handlers left in place.
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing for New flowpath completed. where flowpathInstanceID = " + trxId.get() + ", Total new flowpaths= " + totalNewFlowpathCount);

        }
    }

    /**
     * Same as generateNewFlowpath, but leaves tlLogCompleteFlowPath and tlTargetDepth untouched
     * and takes no cookie, so the redirected request repeats this thread's earlier include or
     * exclude decision.
     */
    private static void generateNewFlowpathForRedirectionCase(final String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader) {

        totalNewFlowpathCount++; // counting new flowpaths

        if (isCpuAtFlowpathLevel())
               checkAndGetFPCPUTime(false); // getting cpu time of last flowpath

        if (isMethodBreakDownAtFlowpathLevel()) {
            checkAndGetFPWaitTime(false);//getting wait time of previous flowpath
            checkAndGetFPSyncTime(false);//getting sync time of previous flowpath
        }

        if (bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateNewFlowpathForRedirectionCase method called. Where fpID = " + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount);

        }

        tlNonServiceMethodCount.set(0);
        tlServiceMethodCount .set(0);

        seqPfx.remove();
        seqNum.remove();

        NDFlowpathGenerator.tlIsFPHeaderDumped.set(false);
        handleNewFlowpathNonNSForRedirectionCase(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);

        if (bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing for New flowpath completed. where flowpathInstanceID = " + trxId.get() + ", Total new flowpaths= " + totalNewFlowpathCount);

        }
    }

    /**
     * For example, enableCpuTime 3 makes this and isCpuAtMethodLevel both true, while 0 makes both
     * false.
     */
    public static boolean isCpuAtFlowpathLevel () {
        if ((enableCpuTime == 1) || (enableCpuTime == 3))
            return true;
        else
            return false;
    }

    public static boolean isCpuAtMethodLevel() {
        if ((enableCpuTime == 2) || (enableCpuTime == 3))
            return true;
        else
            return false;
    }

    /**
     * Uses the same 1/2/3 coding as isCpuAtFlowpathLevel, here for enableMethodBreakDownTime.
     */
    public static boolean isMethodBreakDownAtFlowpathLevel() {
        if ((enableMethodBreakDownTime == 1) || (enableMethodBreakDownTime == 3))
            return true;
        else
            return false;
    }

    public static  boolean isMethodBreakDownAtMethodLevel() {
        if((enableMethodBreakDownTime == 2) || (enableMethodBreakDownTime == 3))
            return true;
        else
            return false;
    }

    /**
     * The cookie is split on "-": part 0 is the session id, part 2 the previous flowpath start
     * time, part 3 "1" for an instrumented session, part 6 the session's flowpath count. A comma
     * anywhere rejects the cookie. Fewer than seven parts or a non-numeric field throws, which is
     * caught below.
     */
    private static void handleNewFlowpathNonNS(String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader, String cavNVCookie) {
        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleNewFlowpathNonNS method called.");
        }

        // Defaults used when the cookie is null or rejected: no previous start, not instrumented,
        // not expired.
        long prevFPStartTime = 0;
        boolean isInstrumentedSession = false;
        boolean isSessionExpired = false;
        int totalFPCountInSession = 0;
        // here we need to parse cavNVCookie to know the value of metaInfo - 
        //wether the session should create or not or flowpaths are exceed or not
        if (null == cavNVCookie) {
             tlNdSid.set(trxId.get());
        } else {
            try {
                if (cavNVCookie.contains(",")) {
                    if (bciTraceLevel > 1) {
                        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNs", "Invalid format for cavNVCookie - " + cavNVCookie);
                    }
                     tlNdSid.set(trxId.get());
                } else {
                    String tmpStr[] = cavNVCookie.split("-");
                    // Here 1st check if cabsession id is corruct or not
                    String ndSessionId = tmpStr[0].trim();
                    // A blank session id in the cookie falls back to the current trxId value.
                    tlNdSid.set("".equals(ndSessionId.trim()) ? trxId.get() : ndSessionId);
                    prevFPStartTime = Long.parseLong(tmpStr[2].trim());
                    isInstrumentedSession = "1".equals(tmpStr[3].trim());
                    // Example: a previous start of 1,000,000 and an adjusted now of 2,900,000 give
                    // an idle time of 1,900,000, above 1,800,000, so the session expires.
                    long idleTime = (System.currentTimeMillis() - Server.cavEpochDiffTime) - prevFPStartTime;
                    totalFPCountInSession = Integer.parseInt(tmpStr[6].trim());
                    if ((idleTime > ndSessionIdleTimeOutSecs) && (ndSessionIdleTimeOutSecs != 0)) {
                        // session idle timeout exceeded, start a new session
                         tlNdSid.set(trxId.get());
                        // Nulling the cookie below makes the sampling step treat this as a
                        // brand-new session.
                        isSessionExpired = true;
                        totalFPCountInSession = 0;
                        //we need to reset this because in this case we are generating new session and that is why setting cookie null.
                        //this will set it as a new sesion again and consider as pct
                        cavNVCookie = null;
                    }
                    // Example: with a maximum of 10 and a cookie count of 10, a new session starts
                    // and tlNDSessionFPCount becomes 1; a maximum of 0 means no cap.
                    if ((totalFPCountInSession >= NDSys.getMaxFPCountInSession()) && (0 != NDSys.getMaxFPCountInSession())){
                         tlNdSid.set(trxId.get());
                        isSessionExpired = true;
                        totalFPCountInSession = 0;
                        //we need to reset this because in this case we are generating new session and that is why setting cookie null
                        //this will set it as a new sesion again and consider as pct
                        cavNVCookie = null;
                    }
                    //update fp count of this session
                    tlNDSessionFPCount.set(totalFPCountInSession + 1);
                } 
            } catch (Exception ex){
                // Fields parsed before the failure keep their values, so isInstrumentedSession may
                // already be true when the exception is thrown.
                if ((bciTraceLevel > 0) && (coookiecorruptCount < 100)) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleNewFlowpathNonNs", "Exception in parsing cavNVCookie from request. Cooke :"+ cavNVCookie, ex);
                    coookiecorruptCount++;
                }
                tlNdSid.set(trxId.get());
            }
        }

        // A synthetic "f" id makes the first-tier id the current trxId with "f" appended. A
        // forced-complete flowpath gets its ids and header set here and skips sampling. Otherwise
        // the current trxId replaces "f" and sampling goes on.
        if("f".equalsIgnoreCase(nsFlowpathInstanceID)) {
            tlSyntheticMonitor.set(true);
            String currFP = trxId.get();
            tlFirstTierFPID.set(currFP +nsFlowpathInstanceID);
            if (checkFpIsForcedForComplete(nsFlowpathInstanceID))
            {
                makeCompleteFlowpath();
                seqNum.remove();
                setFlowPathInstanceId(currFP);
                NDFlowpathGenerator.tlFlowPathTimeStampInMS.set(System.currentTimeMillis() - Server.cavEpochDiffTime);
                NDFlowpathGenerator.setFPHeaderValues(currFP, httpMethod, requestLength, BTHeader);
                return;
            } else {
                nsFlowpathInstanceID = currFP; // use current flowpath id as instance id
            }
        }

        // Exactly 100 includes, strictly between 0 and 100 decides by session, and anything else
        // excludes.
        if (100.0 == bciInstrSessionPctVal) { // Instrument All
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
            }
            handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        } else if ((0.0 < bciInstrSessionPctVal) && (100.0 > bciInstrSessionPctVal)) { // Pct case
             // An instrumented and unexpired cookie keeps the session traced; once expired,
             // isInstrumentedSession still holds the cookie's value and the session is sampled
             // again.
             if (isInstrumentedSession) { //if frst eq has gone through pct condition, then all the execution inside that will not go through pct contion 
                if (!isSessionExpired) { // if instarmented session and tine is not expired
                    //here is mean that  we already went through tcHandleIncludeAndExclude condition and 
                    //url choosed and given instr id and now the complete node has that flag and will be logged
                    if (bciTraceLevel > 2) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where session is instrumented " + bciInstrSessionPctVal);
                    }
                    handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
                } else { // if session is instrumented and expired then try to include and exclude with pct
                    if (bciTraceLevel > 2) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where session is instrumented and expired " + bciInstrSessionPctVal);
                    }
                    handleIncludeAndExcludeCase(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
                }
            } else if(null == cavNVCookie){
                // new session, decide by pct
                if (bciTraceLevel > 2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where session is instrumented and expired " + bciInstrSessionPctVal);
                }
                handleIncludeAndExcludeCase(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
            }
            else // session is not instrumented 
            {
                // session id already defined but it is non instrumented, so exclude
                if (bciTraceLevel > 2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where session is not instrumented" + bciInstrSessionPctVal);
                }
                // The cookie names a live session that was not instrumented, so the flowpath is
                // excluded.
                handleExcludedFlowpaths(nsFlowpathInstanceID,httpMethod, requestLength, BTHeader);
            }
        } else { // Exclude All
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
            }
            handleExcludedFlowpaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        }
    } 

    /**
     * Uses the tlLogCompleteFlowPath value already on the thread to choose between included and
     * excluded handling.
     */
    private static void handleNewFlowpathNonNSForRedirectionCase(String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader) {

        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleNewFlowpathNonNSForRedirectionCase method called.");
        }

        if(tlLogCompleteFlowPath.get()) {
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
            }
            handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        } else {
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Handling pct case where bciInstrSessionPctVal= " + bciInstrSessionPctVal);
            }
           handleExcludedFlowpaths(nsFlowpathInstanceID,httpMethod, requestLength, BTHeader);
        }
    } 

    /**
     * If any of the three flags is set, the flowpath gets level-one tracing instead. Otherwise it
     * gets depth 0 and no threshold, and it still gets ids only when global logging is enabled.
     */
    private static void handleExcludedFlowpaths(final String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader) { 
        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleExcludedFlowpaths called.nsFlowpathInstanceID= " + nsFlowpathInstanceID);
        }  
        
        if (logLevelOneFpMethod || (enableForcedFlowpathChainMode > 0) || tlSyntheticMonitor.get() ){ 
            //Enabling L1 Flowpath 
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since logLevelOneFpMethod = " + logLevelOneFpMethod + " targetLocalDepth= " + tlTargetDepth.get() + " tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get());
            }
            enableL1Flowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
            return;
        }

        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleExcludedFlowpaths called.nsFlowpathInstanceID= " + nsFlowpathInstanceID);
        }

        tlLogCompleteFlowPath.set(false);
        tlTargetDepth.set(0);
        tlBTObj.remove();
        
        if (NDSettings.ndGLCS.isLoggingEnabled()) {
            checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        } else {
            tlServiceMethodDepth.set(tlServiceMethodDepth.get() +1);
        }
        return;
    }
    
    /**
     * Level one: not complete, depth limit 1, ids still set as for any flowpath.
     */
    private static void enableL1Flowpath(final String nsFlowpathInstanceID,final String httpMethod, final String requestLength, final String BTHeader) {
        tlLogCompleteFlowPath.set(false);
        tlTargetDepth.set(1);
        checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    }

    private static void handleIncludeAndExcludeCase(final String nsFlowpathInstanceID, final String httpMethod, final String requestLength, String BTHeader) {
        // Math.random() * 10000 truncated gives 0 to 9999, and dividing by 100 gives 0.00 to 99.99
        // in steps of 0.01. With 25 percent, 0.00 through 25.00 pass, 2501 of 10000 values.
        float curRandomNumber = (int)(Math.random() * 10000) / 100.0f;
        if (curRandomNumber <= bciInstrSessionPctVal) {//Include urls
            handleIncludedFlowPaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        } else { // Exclude urls
            handleExcludedFlowpaths(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        }
    } 

    /**
     * Full tracing: complete flag on, depth entryMethodMaxDepth, then ids are set.
     */
    private static void handleIncludedFlowPaths(final String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader) {
        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleIncludedFlowPaths called. nsFlowpathInstanceID= " + nsFlowpathInstanceID + " Since all urls needed to be in included list so making tlLogCompleteFlowPath and tlLogServiceMethod are set to true." + tlLogCompleteFlowPath.get() + " tlTargetDepth=" + tlTargetDepth.get());
        }

        tlLogCompleteFlowPath.set(true);
        tlTargetDepth.set(entryMethodMaxDepth);
        checkAndSetFlowpathInstanceIDS(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    }

    /**
     * A null id means no NS header, so ids are generated on the non-NS path.
     */
    private static void checkAndSetFlowpathInstanceIDS(String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader) {
        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. nsFlowpathInstanceID= " + nsFlowpathInstanceID);
        }
        if(nsFlowpathInstanceID != null) {
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. Here nsFlowpathInstanceID= " + nsFlowpathInstanceID);
            }
            handleAndSetFPInstanceIDForNSUrl(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
        } else {
            if (bciTraceLevel > 2) {

                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndSetFlowpathInstanceIDS called. No NS headers found so generating BCI IDs.");
            }
            handleAndSetFPInstcanceIDForNonNSUrl(httpMethod, requestLength, BTHeader);
        }
    }

    private static void handleAndSetFPInstanceIDForNSUrl(String nsFlowpathInstanceID, final String httpMethod, final String requestLength, final String BTHeader) {
        try {
            if (bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID);
            }

            // With no underscore (NS1), the id is used as is for the instance id and the header.
            if (nsFlowpathInstanceID.indexOf("_") == -1) { // NS1
                if (bciTraceLevel > 2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID);
                }

                setFlowPathInstanceId(nsFlowpathInstanceID);
                NDFlowpathGenerator.tlFlowPathTimeStampInMS.set(System.currentTimeMillis() - Server.cavEpochDiffTime);
                NDFlowpathGenerator.setFPHeaderValues(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
            } else {
                // NS2 
                // The NS URL has call out info. So tokenize it and use 
                if (bciTraceLevel >2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAndSetFPInstanceIDForNSUrl called. Where nsFlowpathInstanceID= " + nsFlowpathInstanceID + ", So it has tier callout information.");
                }

                // Example: "A_B_C" gives prefix C, first tier A and header trxId:A:B; "A_B" gives
                // prefix B and header trxId:A. "A_" splits to one part, so reading part 1 throws
                // and the catch below logs it.
                String trxComp[] = nsFlowpathInstanceID.split("_");
                if (trxComp.length > 2) {
                    seqPfx.set(trxComp[2]);                  
                    String firstFP = trxComp[0];
                    tlFirstTierFPID.set(firstFP);
                    if (checkFpIsForcedForComplete(firstFP)) {
                        makeCompleteFlowpath();
                    }
                } else {
                    seqPfx.set(trxComp[1]);  
                }
                // Removed after the new prefix is set so numbering restarts at 0 under that
                // prefix.
                seqNum.remove();
                // The instance id is the current trxId value, not the incoming NS id.
                setFlowPathInstanceId(trxId.get());
                NDFlowpathGenerator.tlFlowPathTimeStampInMS.set(System.currentTimeMillis() - Server.cavEpochDiffTime);
                String fpSequence ;
                if (trxComp.length > 2) {
                    fpSequence = trxId.get() + ":" + trxComp[0] + ":" + trxComp[1];
                } else {
                    fpSequence = trxId.get() + ":" + trxComp[0] ;
                }
                NDFlowpathGenerator.setFPHeaderValues(fpSequence, httpMethod, requestLength, BTHeader);
            } 
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleAndSetFPInstanceIDForNSUrl", "Exception occured in handleAndSetFPInstanceIDForNSUrl :", e);
        }
    }

    /**
     * Records the test run and sets the header from trxId. If thread sampling is on and summary
     * reporting is enabled, setting 1 pushes hotspot headers and 2 pulls them. Service depth goes
     * up by one at the end.
     */
    private static void handleAndSetFPInstcanceIDForNonNSUrl(final String httpMethod, final String requestLength, final String BTHeader) {
        if (bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setTrxIDForNonNSUrl called. No headers found");
        }

        tlTestRunNumber.set(currentTestRun);
        // flowpath type 4: keep current id as first tier id and start a new one
        if (tlFlowpathType.get() == 4)
        {
            // The current id is kept as the first-tier id before trxId is removed.
            tlFirstTierFPID.set(trxId.get());
            trxId.remove();
        }
        trxId.set(trxId.get());
        NDFlowpathGenerator.tlFlowPathTimeStampInMS.set(System.currentTimeMillis() - Server.cavEpochDiffTime);
        NDFlowpathGenerator.setFPHeaderValues(trxId.get(), httpMethod, requestLength, BTHeader);
        if(NDSettings.ndASSettings.getThreadSampleInterval() > 0 && NDSettings.ndASSettings.isASEnableFPInSummaryReport()) {
            if (1 == NDSettings.ndASSettings.getEnableFPInSummaryReport()) {
                applyPushingHeadersForHotspots(trxId.get(), 1);
            } else if (2 == NDSettings.ndASSettings.getEnableFPInSummaryReport() ) {
                applyPullingHeadersForHotspots(trxId.get(), 1);
            }
        }
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
    }

    /**
     * Formats log messages as a single line each.
     */
    static class MyFormatter extends Formatter {

        /**
         * Returns the record's message followed by a newline.
         */
        public String format(LogRecord record) {
            // Only the message is written, with no level, time or source.
            return record.getMessage() + NDSys.newline ;
        }
    }

    /**
     * Deletes old output files from the given folder.
     * 
     * @param folder Location where old files need to be cleaned up.
     */   
    private static void cleanupFiles(String folder) {
        // Does nothing when the path is not a directory.
        File dir = new File(folder);

        // if folder path is not a directory then return from here. 
        if (!dir.isDirectory())
            return;

        // Old files logic
        FileFilter filter = new FileFilter() {
            // Example: netdiagout_1.log is accepted and deleted, but netdiagout_0.log and
            // netdiagout_01 are kept because both start with "netdiagout_0".
            public boolean accept(File file) {
                boolean flag = false;
                // Accept regular files starting with 'netdiagout', except 'netdiagout_0'
                if (file.isFile() && !file.isDirectory()) {
                    String filename = file.getName();
                    if (filename.startsWith("netdiagout") && !filename.startsWith("netdiagout_0")) {
                        return true;
                    }
                    return false;
                }
                return flag;
      } 
        };

        // Directories never pass the filter, so only files are deleted.
        File[] fileNames = dir.listFiles(filter);
        for(File file : fileNames) {
            //removing older file
            file.delete();
        }
    } 
}

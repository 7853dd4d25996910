/*
 * Tracks, per thread, where a request's flow path starts. Each entry hook first checks the
 * thread's service-method depth. At depth 0 it resets the thread locals, records a flow path type,
 * a generation mode and the escaped correlation ID, then asks for a new flow path. At a nonzero
 * depth it compares the stored flow path timestamp with the clock: a flow path past the age cap is
 * terminated and replaced, otherwise only the depth is incremented. All of this state lives in the
 * thread locals declared here, so nesting is detected only among calls on one thread, and nothing
 * happens while Server.InstrumentationBusy is false.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

public class NDSys {
  /**
   * Gates trace output in the entry hooks: above 1 logs a new flow path start, above 2 logs entry
   * and reentry details, and above 3 logs again after the depth increment. It is static, so one
   * value applies to every thread.
   */
  public static int bciTraceLevel = 0;
  /**
   * Read by this code only to print in entry traces.
   */
  public static int logNonNSFlowpath = 0;
  /**
   * Above 1, the correlation ID is logged both before and after its special characters are
   * escaped.
   */
  private static int fpTraceLevel = 0;
  /**
   * Like logNonNSFlowpath, this appears only in the trace messages of this code.
   */
  private static int entryMethodMaxDepth = 0;
  /**
   * Age cap in milliseconds, so 300000 is five minutes; an open flow path older than this is
   * terminated when its thread enters an entry method again.
   */
  private static int fpMaxAllowedAgeInMS = 300000;
  /**
   * Only read into trace messages here.
   */
  private static long totalNewFlowpathCount;
  /**
   * Flow path type for the current thread, 1 until set; the service, playback and Jersey hooks set
   * 1, the generic hook sets 2 and the redirection hook sets 4 when they start a new flow path.
   */
  public static ThreadLocal<Integer> tlFlowpathType = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 1;
    }
  };
  /**
   * Per-thread nesting depth of entry methods. Zero is the signal every hook uses to start a new
   * flow path instead of joining an open one. A thread's first get takes its initial value from
   * fpCounter.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return fpCounter;
    }
  };

  /**
   * Per-thread reusable buffer, sized for 16384 chars before it has to grow; escapeHTMLForCorrID
   * clears and refills it on each call.
   */
  public static ThreadLocal<StringBuilder> backendMetaRecord = new ThreadLocal<StringBuilder>() {
    @Override
    protected StringBuilder initialValue() {
      return new StringBuilder(16384);
    }
  };

  /**
   * Per-thread flag that starts false; the hooks here only log it.
   */
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };
  /**
   * Per-thread target depth that starts at 9999; the hooks here only log it.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 9999;
    }
  };

  /**
   * Entry hook for an HTTP service method. At depth 0 the order matters: thread locals are reset
   * first, then the type, the generation mode and the correlation ID are set, so
   * generateNewFlowpath sees only this request's values. The CavNV cookie is looked up only when
   * the HTTP capture settings enable the flow path header in the reply; the stale-flow-path branch
   * passes null instead.
   */
  public static void initOnServiceMethodEntry(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader, Object[] cookies) {
    if(bciTraceLevel > 2) {
      NDListener
      .logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntry called." + " nsFlowpathInstanceID= "
          + nsFlowpathInstanceID + ", thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= "
          + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath
          + " entryMethodMaxDepth= " + entryMethodMaxDepth + " query parameters : " + parameters + " url " + uri
          + ", threadID : " + Thread.currentThread().getId() + " timeStamp: "  + NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
    }
    
    // Returns before any state changes, so while instrumentation is not busy the depth is not
    // incremented and no flow path starts.
    if (!Server.InstrumentationBusy) {
      return;
    }

    // Every hook passes the string "0" as the request length. The correlation ID is escaped before
    // the branch, so both new-flow-path paths store the escaped form, and a null header stays
    // null.
    String requestLength = "0";
    
    //Replacing special chars with their entities
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
    
    // A depth of 0 means no flow path is open on this thread. This call therefore begins a new one
    // instead of nesting inside an earlier one.
    if(0 == tlServiceMethodDepth.get()) { // A new flowpath coming
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
        "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      }
      // Clears the previous request's thread-local state before anything new is recorded. Setting
      // the type or the correlation ID first would let the reset wipe them out.
      resetAllThreadLocals();
      resetSpecialLocals();
      tlFlowpathType.set(1);
      checkFPGenMode(uri, parameters);
      String CavNVCookie = null;
      // The cookie lookup runs only when that setting is on; otherwise generateNewFlowpath
      // receives a null cookie value.
      if (NDSettings.ndHttpCaptureSettings.isEnabledFPHeaderInRep()){
        CavNVCookie = fetchCavNvCookieValue(cookies);
      }
      NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, CavNVCookie);
    }
    else { // A thread has reentered service method. Previous one has not been closed.
      // The stored timestamp is kept on a clock shifted by Server.cavEpochDiffTime, so the same
      // shift is applied to the current time before subtracting. For example, a shifted now of
      // 1,000,400,000 and a timestamp of 1,000,000,000 give an age of 400,000 ms.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
      // A timestamp of 0 never counts as stale, so that case falls through to a plain depth
      // increment. With the default cap, an age of 400,000 ms exceeds 300,000 and the old flow
      // path is replaced.
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        // Old flow path age has exceeded max capping limit set. So instead of processing this flowpath with old
        // flowpath instanceID, treat this as a new flow path
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
            + " Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS
            + " ms)." + " So terminating old flowpath with FlowPathInstance = " + trxId.get()
            + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
        // The old flow path is terminated before the special locals are reset and the new one is
        // generated. In this branch only resetSpecialLocals runs, and tlFlowpathType keeps
        // whatever value it already had.
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(uri, parameters);
        NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
      }
      else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath," + " Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get()
              + ", HeaderRecieved =" + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get()
              + " FlowPathInstance = " + trxId.get() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + trxId.get());
        }

        // Joining the open flow path only raises the depth by one; no new flow path or correlation
        // ID is recorded.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed." + " where flowpathInstanceID= "
              + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + tlServiceMethodDepth.get() + " trxid: " + trxId.get());
        }
      }
    }
  }
  
  
  ///This method is Used instead of "initOnServiceMethodEntry" for playback, It doesn't fetch CavNv Cookie value as it is not required.
  public static void initOnServiceMethodEntryForPlay(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader) {
    // Follows the same steps and traces as initOnServiceMethodEntry, but generateNewFlowpath
    // receives null as the cookie value in both branches that start a flow path.
    if(bciTraceLevel > 2) {
      NDListener
      .logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntry called." + " nsFlowpathInstanceID= "
          + nsFlowpathInstanceID + ", thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= "
          + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath
          + " entryMethodMaxDepth= " + entryMethodMaxDepth + " query parameters : " + parameters + " url " + uri
          + ", threadID : " + Thread.currentThread().getId() + " timeStamp: "  + NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
    }
    
    if (!Server.InstrumentationBusy) {
      return;
    }

    String requestLength = "0";
    
    //Replacing special chars with their entities
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
    
    // At depth 0 the order is the same as in the live hook: reset, type 1, generation mode,
    // correlation ID, then generation.
    if(0 == tlServiceMethodDepth.get()) { // A new flowpath coming
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
        "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      }
      resetAllThreadLocals();
      resetSpecialLocals();
      tlFlowpathType.set(1);
      checkFPGenMode(uri, parameters);
      NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
    }
    else { // A thread has reentered service method. Previous one has not been closed.
      // Uses the same shifted-clock age as the live hook; a zero timestamp never counts as stale.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        // Old flow path age has exceeded max capping limit set. So instead of processing this flowpath with old
        // flowpath instanceID, treat this as a new flow path
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
            + " Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS
            + " ms)." + " So terminating old flowpath with FlowPathInstance = " + trxId.get()
            + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(uri, parameters);
        NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
      }
      else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath," + " Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get()
              + ", HeaderRecieved =" + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get()
              + " FlowPathInstance = " + trxId.get() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + trxId.get());
        }

        // A nested entry on the same thread only deepens the open flow path.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed." + " where flowpathInstanceID= "
              + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + tlServiceMethodDepth.get() + " trxid: " + trxId.get());
        }
      }
    }
  }

  
  /**
   * Entry hook for a redirection method. At depth 0 it sets type 4, resets only through
   * resetAllThreadLocals, and starts the flow path through generateNewFlowpathForRedirectionCase
   * with no cookie argument. The stale branch goes through resetSpecialLocals and
   * generateNewFlowpath, the same as the service hook.
   */
  public static void initOnRedirectionMethodEntry(String nsFlowpathInstanceID, String httpMethod, String parameters, String uri, String correlationIdHeader, String BTHeader) {
    if(bciTraceLevel > 2) {
      NDListener
      .logBCITrace(Server.TestRunIDValue, "", "", "initOnRedirectionMethodEntry called." + " nsFlowpathInstanceID= "
          + nsFlowpathInstanceID + ", thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= "
          + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath
          + " entryMethodMaxDepth= " + entryMethodMaxDepth + " query parameters : " + parameters + " url " + uri
          + ", threadID : " + Thread.currentThread().getId() + " timeStamp: " + NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());
    }
    
    if (!Server.InstrumentationBusy) {
      return;
    }

    String requestLength = "0";
   
    //Replacing special chars with their entities
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
    
    // With no open flow path, this hook records type 4 instead of 1 before the generation mode is
    // checked.
    if(0 == tlServiceMethodDepth.get()) { // A new flowpath coming
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
        "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      }
      resetAllThreadLocals();

      tlFlowpathType.set(4);
      checkFPGenMode(uri, parameters);
      NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
      generateNewFlowpathForRedirectionCase(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader);
    }
    else { // A thread has reentered service method. Previous one has not been closed.
      // The same age test as the other hooks. A flow path with a zero timestamp is always joined
      // rather than replaced.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        // Old flow path age has exceeded max capping limit set. So instead of processing this flowpath with old
        // flowpath instanceID, treat this as a new flow path
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
            + " Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS
            + " ms)." + " So terminating old flowpath with FlowPathInstance = " + trxId.get()
            + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID);
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(uri, parameters);
        NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
      }
      else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath," + " Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get()
              + ", HeaderRecieved =" + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get()
              + " FlowPathInstance = " + trxId.get() + ". New FlowpathInstanceID Header = " + nsFlowpathInstanceID + " trxid: " + trxId.get());
        }

        // Joining an open flow path leaves its type and correlation ID as they were and only
        // raises the depth.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed." + " where flowpathInstanceID= "
              + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + tlServiceMethodDepth.get() + " trxid: " + trxId.get());
        }
      }
    }
  }
  
  
  /**
   * check if new flowpath generation from query parameter/url or not
   */
  private static void checkFPGenMode(String uri, String parameters) {
    // Sets the status code to 0 before handleNewFlowpath inspects the URI and parameters. Every
    // hook calls this after its reset and before generating a flow path, and the generic hook
    // passes a configured pattern in place of a URI.
    NDFlowpathGenerator.setTloclStatusCode(0);
    NDFlowpathGenerator.handleNewFlowpath(uri, parameters);
  }
  
  /**
   * Entry hook for a Jersey service method. It follows the steps of initOnServiceMethodEntry with
   * a null cookie value. Its entry trace leaves out the parameters, URL and timestamp, and its
   * stale and reentry traces leave out the new header and trxId.
   */
  public static void initOnJerseyServiceMethodEntry(String nsFlowpathInstanceID, String httpMethod, String param, String URL, String correlationIdHeader, String BTHeader) {
    
    if(bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnJerseyServiceMethodEntry called." + " nsFlowpathInstanceID= "
          + nsFlowpathInstanceID + ", thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= "
          + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath
          + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId()); 
    }
    
    if (!Server.InstrumentationBusy) {
      return;
    }
    
    String requestLength = "0";
     
    //Replacing special chars with their entities
    correlationIdHeader = replaceSpecialCharsToCoRelID(correlationIdHeader);
    
    // With no open flow path, the Jersey request gets type 1, like the servlet path.
    if(0 == tlServiceMethodDepth.get()) { // A new flowpath coming
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
        "New flow path starts with service method depth 0. HeaderRecieved =" + nsFlowpathInstanceID);
      }
      resetAllThreadLocals();
      resetSpecialLocals();
      tlFlowpathType.set(1);
      checkFPGenMode(URL, param);
      NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
      generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
    }
    else { // A thread has reentered service method. Previous one has not been closed.
      // Applies the same shifted-clock age test and the same fpMaxAllowedAgeInMS cap.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        // Old flow path age has exceeded max capping limit set. So instead of processing this flowpath with old
        // flowpath instanceID, treat this as a new flow path
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
            + " Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS
            + "ms)." + "been exceeded. So terminating old flowpath with FlowPathInstance = " + trxId.get());
        terminateFlowPath();
        resetSpecialLocals();
        checkFPGenMode(URL, param);
        NDFlowpathGenerator.tlCorrelationIdHeader.set(correlationIdHeader);
        generateNewFlowpath(nsFlowpathInstanceID, httpMethod, requestLength, BTHeader, null);
      }
      else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath," + " Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get()
              + ", HeaderRecieved =" + nsFlowpathInstanceID + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get());
        }

        // A nested Jersey entry only increments the depth.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed." + " where flowpathInstanceID= "
              + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + tlServiceMethodDepth.get());
        }
      }
    }
  }
  
  
  /**
   * Maps null to null so escapeHTMLForCorrID, which would throw on null, gets only real headers
   * from here. Any other value comes back escaped.
   */
  private static String replaceSpecialCharsToCoRelID(String correlationIdHeader){
    
    if(null != correlationIdHeader){
      if(fpTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before encoding special characters : " + correlationIdHeader);
      }
      
      return escapeHTMLForCorrID(correlationIdHeader);
     
    }
    
    return null;
    
  }
  
  /**
   * Reuses this thread's backendMetaRecord buffer and clears it first, so anything a caller had
   * built in that buffer on the same thread is lost. The result is copied out with toString before
   * returning. For example, a'b,c|d becomes a&#039;b&#044;c&#124;d. Any character other than these
   * three is kept as it is. A null argument throws, so callers go through
   * replaceSpecialCharsToCoRelID.
   */
  public static String escapeHTMLForCorrID(String msgData)
  {
    StringBuilder sb = backendMetaRecord.get();
    sb.setLength(0);
    int n = msgData.length();
    for (int i = 0; i < n; i++) 
    {
      char c = msgData.charAt(i);
      // Only these three characters are rewritten, as decimal numeric entities of their code
      // points 39, 44 and 124; every other character, including '&', is kept unchanged.
      switch (c) 
      {
        case '\'': sb.append("&#039;"); break;
        case ',':  sb.append("&#044;"); break;
        case '|':  sb.append("&#124;"); break;
        default:   sb.append(c); break;
      }
    }    
    String corID = sb.toString();
    // Logged after the copy is taken, so the trace shows the exact string that is returned.
    if(fpTraceLevel > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After encoding special characters : " + corID);
    }
    return corID;
  }
  

  /**
   * Entry hook for a method with no HTTP data. At depth 0 it sets type 2 and looks up the
   * NDClassTypeConfig pattern for the method name, then passes it as the URI to checkFPGenMode. It
   * passes null for every generateNewFlowpath argument, so no correlation ID is set here. The
   * stale branch passes null to checkFPGenMode for both values.
   */
  public static void initOnGenericEntryMethod(String genericServiceMethodFqm) {
    if(bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnNoParamEntryMethod called."
          + " " + " thrdLocalFpActive= " + tlServiceMethodDepth.get() + ", threadLocalLogCompleteFlowPath= "
          + tlLogCompleteFlowPath.get() + ", threadTargetDepth= " + tlTargetDepth.get() + ", logNonNSFlowpath= " + logNonNSFlowpath
          + " entryMethodMaxDepth= " + entryMethodMaxDepth + " threadID= " + Thread.currentThread().getId()); 
    }
    
    if (!Server.InstrumentationBusy) {
      return;
    }

    // A depth of 0 starts a new flow path, even though there is no header or URI to read.
    if(0 == tlServiceMethodDepth.get()) { // A new flowpath coming
      if (bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
        "New flow path starts with service method depth 0.");
      }
      resetAllThreadLocals();
      resetSpecialLocals();
      tlFlowpathType.set(2);

      // The pattern returned for this fully qualified method name stands in for the URI when the
      // generation mode is checked.
      String genericType = NDClassTypeConfig.getPatternForGenericEntry(genericServiceMethodFqm);
      checkFPGenMode(genericType, null);
      generateNewFlowpath(null, null, null, null, null);
    }
    else { // A thread has reentered service method. Previous one has not been closed.
      // Uses the same stale-flow-path age test as the HTTP hooks, with the same zero-timestamp
      // exemption.
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
      if ((NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS)) {
        // Old flow path age has exceeded max capping limit set. So instead of processing this flowpath with old
        // flowpath instanceID, treat this as a new flow path
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Warning: New flow path started with service method depth not 0."
            + " Depth = " + tlServiceMethodDepth.get() + ", Flowpath duration (" + fpCurrentAge + "ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS
            + "ms)." + "been exceeded. So terminating old flowpath with FlowPathInstance = " + trxId.get());
        terminateFlowPath();
        resetSpecialLocals();
        
        checkFPGenMode(null, null);
        generateNewFlowpath(null, null, null, null, null);
      }
      else {
        if(bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing Old flowpath," + " Current depth = tlServiceMethodDepth.get()= " + tlServiceMethodDepth.get()
              + ", Total new flowpaths= " + totalNewFlowpathCount
              + ", tlTargetDepth=" + tlTargetDepth.get() + ", tlLogCompleteFlowPath=" + tlLogCompleteFlowPath.get());
        }
        // A nested generic entry joins the open flow path by raising the depth by one.
        tlServiceMethodDepth.set(tlServiceMethodDepth.get() + 1);
        if(bciTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing on Old flowpath completed." + " where flowpathInstanceID= "
              + tlServiceMethodDepth.get() + ", Total new flowpaths= " + totalNewFlowpathCount + ", Depth ="
              + tlServiceMethodDepth.get());
        }
      }
    }
  }
}

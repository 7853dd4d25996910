/*
 * Per-thread state and hooks used by a request-tracing agent. Thread locals hold each thread's
 * session id, test run number, sequence number, service method depth and count, and business
 * transaction category. The static methods read and update that state at three points: a JMS
 * backend exit, which reports elapsed time to the backend monitor; a JMS service method entry,
 * which records a flowpath entry with a page id; and an LDAP callout, which saves a backend name
 * and sequence number. getCookieValueWithSessionId joins the same thread-local values with
 * settings ids into one dash-separated cookie string.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.util.Hashtable;

public class NDSys {
	/**
	 * Per-thread cap on flowpath service method entries, checked against tlServiceMethodCount.
	 * With the default of 100, a thread's 101st entry is refused.
	 */
	private static int bciMaxServiceMethodsPerFP = 100; //default value
  /**
   * Counts errors logged by getCookieValueWithSessionId; both of its catch blocks stop logging
   * once this reaches 100.
   */
  public static int coookiecorruptCount = 0;

  /**
   * Session id, which becomes the first segment of the cookie value; starts as an empty string on
   * each thread.
   */
  public static ThreadLocal<String> tlNdSid = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return "";
    }
  };
  /**
   * Session flowpath count, which becomes the seventh segment of the cookie value.
   */
  public static ThreadLocal<Integer> tlNDSessionFPCount = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };
  /**
   * Business transaction category, which becomes the fifth cookie segment; it is 9 until
   * getCookieValueWithSessionId stores a computed category.
   */
  public static ThreadLocal<Byte> tlBtCategory = new ThreadLocal<Byte>() {
    @Override
    protected Byte initialValue() {
      return (byte) 9;
    }
  };
  /**
   * When true, the next JMS entry with a page name skips its seqNum increment; that method resets
   * the flag to false after checking it.
   */
  public static ThreadLocal<Boolean> isSeqIncreased = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };
  /**
   * The initial value copies NDSys.fpCounter at this thread's first get. Entries are recorded only
   * while the depth is from 1 to tlTargetDepth.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return NDSys.fpCounter;
    }
  };
  /**
   * Receives the method id of an entry recorded at depth 1.
   */
  public static ThreadLocal<Integer> tlServiceMethodId = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };
  /**
   * Incremented on every flowpath method entry before the depth check, so entries skipped for
   * depth still count toward bciMaxServiceMethodsPerFP.
   */
  private static ThreadLocal<Integer> tlServiceMethodCount = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };
  /**
   * Compared with currentTestRun; a mismatch means this thread's state belongs to another test
   * run, and no entry is dumped.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };
  /**
   * Per-thread sequence number, incremented by JMS entries with a page name and by LDAP callouts.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
    @Override
    protected Long initialValue() {
      return 0L;
    }
  };
  /**
   * Threshold object passed to NDBTManager.findCategoryOfBT; it is null until set.
   */
  public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() {
    @Override
    protected NDBTConfigModel.BTThreashold initialValue() {
      return null;
    }
  };
  /**
   * Backend name that handleBackendCallForJMSAtExit reports to the backend monitor.
   */
  public static ThreadLocal<String> tlInBoundBackendName = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return "";
    }
  };
  public static long currentTestRun = 0L;

  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };
  /**
   * The default of 9999 places almost no upper limit on the depth at which entries are recorded.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() {
    @Override
    protected Integer initialValue() {
      return 9999;
    }
  };
  public static int bciTraceLevel;
  /**
   * Receives the seqNum value at each LDAP callout.
   */
  public static ThreadLocal<Long> tlSeqNumberForTierCallOut;

  
  /*
   * Updates backend monitoring data for the inbound JMS backend at exit.
   */
  public static void handleBackendCallForJMSAtExit() {
	  try {
		  if(!validateCondition()) {
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendCallForJMSAtExit called. Returning as conditions are failed.");
				}
				return;
			}
		  // Elapsed milliseconds since the flowpath start, e.g. now 10,500, epoch difference 0 and
		  // start 10,200 give 300. The cast to int truncates.
		  int duration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get());   
		  String backendName = tlInBoundBackendName.get();
		  showStackTrace(backendName);
		  if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated vector for HTTP Callout is " + backendName);
		  }

		  boolean generateBackendRecord = true;

		  NDBackendMonitor.updateBackendMonitoringData(backendName, duration, generateBackendRecord);

		  // Runs only after the monitoring update succeeds; if an exception is thrown earlier, the
		  // callout thread locals are left as they were.
		  clearAllCalloutThreadLocals();
	  } catch(Exception e) {
		  // Exceptions are logged and not rethrown, so the instrumented JMS code continues.
		  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleBackendCallForJMSAtExit", "Ignoring current HTTP Callout, due to exception coming.", e);
	  }

  }
  
	/***
	 * It is used to dump jms service method call entry with page name.
	 * its object type argument is converted into String to get certain page name in Dash board.
	 * @param mid: method Id 
	 * @param tid:thread ID
	 * @param startTime: method start time
	 * @param pageNameObj: object whose string form is the page name
	 * @return long:current cpu time or -1
	 */
	public static long dumpJMSServiceCallEntryWithPageName(int mid, long tid, long startTime, Object pageNameObj) {
	
	
	  // if different test is running,, so don't log in this previous thread
	  if (currentTestRun != tlTestRunNumber.get()) { 
		  if (bciTraceLevel > 1 && Server.InstrumentationBusy) {
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from Dumping JMS Method entry Record . LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() +
					  ", currentTestRun= "  + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
		  }
		  // -1 tells the caller that no entry was recorded and no CPU time was taken.
		  return -1;
	  }
	
	  // Methods registered only for monitoring never reach the count or depth checks.
	  if (!NDMethodManager.isMethodForFp(mid)) {
		  if (NDMethodMonitor.ndMethodMonTraceLevel > 4) {
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
		  }
		  return -1;
	  } else {
		  // The count grows before the cap check, so with a cap of 100 the 100th entry proceeds
		  // and the 101st returns -1.
		  int serviceMethodCount = tlServiceMethodCount.get() + 1;
		  tlServiceMethodCount.set(serviceMethodCount);
		  if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
			  if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping JMS call entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ").  LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + 
						  ", currentTestRun= "  + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get()
						  + ", tlTargetDepth.get() = " + tlTargetDepth.get());
			  }
			  return -1;
		  }
	
		  // Depth 0, or depth above tlTargetDepth, falls to the else branch and ends in the final
		  // return -1.
		  if ((tlServiceMethodDepth.get() >= 1) && (tlServiceMethodDepth.get() <= tlTargetDepth.get())) {
			  if (tlServiceMethodDepth.get() == 1) {
				  if (bciTraceLevel > 5) {
					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
				  }
				  tlServiceMethodId.set(mid);
			  }
	
			  // At URI log level 0 or below, the page name is ignored and the plain JMS entry is
			  // dumped; seqNum is not changed on this path.
			  if(getBCIURILogLevel() <= 0) {
	
				  dumpJMSCallEntry(mid, tid, startTime);
	
				  // Return the current thread CPU time on method start
				  return getThreadCPUTimeOnMethodStart();
			  }
	
			  if (bciTraceLevel > 4) {
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " For JMS Queues Dumping dumpJMSServiceCallEntryWithPageName. Where LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() +
						  ", currentTestRun= "  + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
			  }
			  try {
				  // A null pageNameObj throws here; the outer catch logs it and the method still
				  // returns the thread CPU time.
				  String pageName = pageNameObj.toString();
				  if (bciTraceLevel > 4) {
					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() +
							  ", currentTestRun= "  + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
				  }
	
				  // Stays -1 if adding the page to the collection throws, and the entry is still
				  // written with that id.
				  long pageID = -1;
				  try {
	
					  // This call will add the pagename in pageCollection and return the page id.
					  pageID = NDFlowpathGenerator.checkAndSetInPageCollection(pageName);
					  if (bciTraceLevel > 4) {
						  NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "dumpJMSServiceCallEntryWithPageName", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", tlTargetDepth= " + tlTargetDepth.get() +
								  ", currentTestRun= "  + currentTestRun + ", LocalTestRun= " + tlTestRunNumber.get() + ", flowpathInstanceID=" + trxId.get());
					  }
	
				  } catch (Exception e) {
					  NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page as pageName Object is null " + pageName);
				  }
	
				  // increase the sequence number unless it was already increased
				  if (isSeqIncreased.get() != true) {
					  // The flag is cleared on the next line either way, so a single preset flag
					  // suppresses only one increment.
					  seqNum.set(seqNum.get()+1);
				  }
				  isSeqIncreased.set(false);
	
				  // Records the entry in the flowpath sequence blob using the current transaction
				  // id and the page id resolved above.
				  NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, startTime, 0, pageID, -2, -2);
	
			  } catch (Exception e) {
				  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", " For JMS Queues dumpJMSServiceCallEntryWithPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
			  }
	
			  // Return the current thread CPU time on method start
			  return getThreadCPUTimeOnMethodStart();
		  } else {
			  if (bciTraceLevel > 1 && Server.InstrumentationBusy) {
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get());
			  }
		  }
	  }
	  // Reached only through the depth-out-of-range branch.
	  return -1;
	}
  
  public static void handleLdaplCallout(Object obj, long startTime, long startTimeInNano) {
	  if(!validateCondition()) {
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleLdaplCallout called. Returning as conditions are failed.");
		}
		return;
	  }
	
    try {
	  String backendName = "LDAP_";
	  // The cast is inside the try, so an argument that is not a Hashtable is logged as an error
	  // and no backend info is saved.
	  Hashtable prop = (Hashtable) obj;
	  if (null != prop && null != prop.get("java.naming.provider.url")) {
	    String ldapURL = "" + prop.get("java.naming.provider.url");
	    int start_Idx = ldapURL.indexOf(":");
	    ldapURL = ldapURL.substring(start_Idx + 3); // strip the scheme and "://"
	    backendName = backendName + ldapURL;
	  }
	
	  // increase the sequence number and save it for the backend call
	  seqNum.set(seqNum.get() + 1);
	  // Stored after the increment, so this callout's backend record carries the new sequence
	  // number.
	  tlSeqNumberForTierCallOut.set(seqNum.get());
	
	  saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    } catch(Exception e) {
	  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleLdaplCallout", "Exception while generating backend name for LDAP. Ex - ", e);
    }
  }
  
/**
 * Returns the session cookie value, or null if building it throws. The mode selects how the
 * category is updated: 1 computes it from status code and duration, 2 computes it only while a
 * service method is still running, and any other value leaves the stored category unchanged.
 */
public static String getCookieValueWithSessionId(Object httpServletRespObj, int setCookieMode) {
	
  try {
    // These locals keep their defaults if no mode branch runs or if the inner block throws
    // partway.
    byte btCategory = 9;
    int exceptionCount = 0;
    long fpStartTime = NDFlowpathGenerator.tlFlowPathTimeStampInMS.get();
    int fpDuration = 0;
    int statusCode = 0;
		
    try{	
      if(bciTraceLevel > 1) {
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : methodStart - " + trxId.get() +  ", sessionID - " + tlNdSid.get() + ", cookieMode - " + setCookieMode);
      }
	  	  
      if(setCookieMode == 1) { 
	    exceptionCount = NDExceptionStats.tlExceptionCount.get();
      
	    try {
          // A missing or non-numeric status throws, which leaves statusCode at 0 for the category
          // lookup.
          statusCode = Integer.parseInt(NDHttpCapture.getResponseStatus(httpServletRespObj));
		} catch (Exception ex) {
		  if (bciTraceLevel > 0 && coookiecorruptCount < 100) {
		    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId", "Exeption while retrieving status code - ", ex);
		    coookiecorruptCount++;
		}
      }
			
      // With no flowpath start time the duration stays 0.
      if( 0 != fpStartTime) {
	    fpDuration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - fpStartTime);
	  }
			
      btCategory = NDBTManager.findCategoryOfBT(tlBTObj.get(), fpDuration, statusCode);
      tlBtCategory.set(btCategory);
      } else if(setCookieMode == 2) {
            exceptionCount = NDExceptionStats.tlExceptionCount.get();
			
            // Depth above 0 means the service method has not exited, so the category is computed
            // now with statusCode still 0.
            if(tlServiceMethodDepth.get() > 0) {
              if( 0 != fpStartTime) {
                fpDuration = (int) (System.currentTimeMillis() - Server.cavEpochDiffTime - fpStartTime);
              }
			
              btCategory = NDBTManager.findCategoryOfBT(tlBTObj.get(), fpDuration, statusCode);
              // While the request is still running, category 10 is replaced by 9 in the cookie
              if(btCategory == 10) btCategory = 9;

              if(bciTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : Cookie Category is set due to serviceMethodExit not occured Yet fpID - " + trxId.get() +  ", sessionID - " + tlNdSid.get());
              }
      
		      tlBtCategory.set(btCategory);
		    } else {
		      // After the exit, the category stored earlier is kept.
		      btCategory = tlBtCategory.get();
		    }
        }
		      
    } catch(Exception ex) {
	  // Shares the 100-entry logging cap with the status-code catch.
	  if(bciTraceLevel > 0 && coookiecorruptCount < 100) {
		NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId", "Exception while calculating btCategory and exception count - ",ex);
	    coookiecorruptCount++;
	  }
 	}
        
	// Example: sid "abc", test run 1234, start 5000, complete flag true, category 9, 0 exceptions,
	// 2 flowpaths, tier 3, server 4 and app 5 give "abc-1234-5000-1-9-0-2-3-4-5".
	StringBuilder sb = new StringBuilder(); 
	sb.append(tlNdSid.get()).append('-');
	sb.append(Server.TestRunIDValue).append('-');
	sb.append(NDFlowpathGenerator.tlFlowPathTimeStampInMS.get()).append('-');
	sb.append(tlLogCompleteFlowPath.get() ? 1 : 0).append('-');
	// Reads the thread local, not the local btCategory, so in mode 2 the value becomes 9 there,
	// not 10.
	sb.append(tlBtCategory.get()).append('-');
	sb.append(exceptionCount).append('-');
	sb.append(tlNDSessionFPCount.get()).append('-');
	sb.append(NDSettings.ndBCISettings.getTierID()).append('-');
	sb.append(NDSettings.ndBCISettings.getServerID()).append('-');
	sb.append(NDSettings.ndBCISettings.getAppID());

	if(bciTraceLevel > 4) {
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId called. sb: " + sb.toString() + " depth: " + tlServiceMethodDepth.get() + " url: " + NDFlowpathGenerator.tlURL);
	}

 	return sb.toString();
  } catch(Exception e) {
	  if(getEnableBCIErrorlog() > 0) {
		  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueWithSessionId ", "Exception in appendig CavNV FP with previous request." , e);
	  }
	// Callers receive null, not a partial cookie, when building the string fails.
	return null;
  }
 }

}

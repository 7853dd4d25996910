package com.dorrerio.ndutils;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

public class NDSys {

	/*
	 * Entry records are skipped when this does not match the test run of the current request
	 */
	public static long currentTestRun;

	/*
	 * This are the variables used to dump entry
	 */
	public static int bciTraceLevel;
	/**
	 * The per-flowpath limit on service method entries that are counted for dumping.
	 */
	private static int bciMaxServiceMethodsPerFP = 100;
	/**
	 * Stored as 9999 when set to 0, so it is never 0 after going through the setter.
	 */
	private static int entryMethodMaxDepth; // 9999 when set to 0
	public static boolean isDumpOnlyMethodExitInFP = false;

	private static int enableBCIErrorlog; 

	/**
	 * This does no test-run, monitoring, count or depth check of its own; the page-name callers do
	 * those before calling it. The page id is always -1 here.
	 */
	public static void dumpServiceMethodEntry(int mid, long tid, long entryTime) throws Exception {

		if (bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record without page name. LogCompleteFlowPath= "
			    + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", NDTransactionManager.getContext().tlTargetDepth= "
			    + NDTransactionManager.getContext().getTargetDepth() + ", currentTestRun= "
			    + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

    // The failure injection runs before any check and outside any try, so its exception reaches
    // the caller. In the page-name variants it also reaches methods that the test-run or depth
    // checks would have skipped.
    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);

		// Exit-only mode writes the new format only at depth 1. At other depths nothing is
		// written. Otherwise the regular entry record is written with the thread id. Errors here
		// are logged and not rethrown.
		try {
			// Inject HAVOC method call delay
			if(NDTransactionManager.getContext().getServiceMethodDepth() <= 1)
				NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Delay, mName, displayName);

			// Call API to update Blob and dump flowpath
			if (isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1) {// If we want to skip entry, only depth 1 is dumped
				NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(), 0, mid, entryTime, 0L, -1L, -2L, -2L);
			} else if(!isDumpOnlyMethodExitInFP) {// If we dont want to skip entry then we can direct dump the entry of method
				NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, -1L, -2L, -2L, tid);
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntry", "Error in dumping service method entry. Method : " + mid, e);
		}

  }

  public static void dumpJMSCallEntry(int mid, long tid, long entryTime) {
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping JMS call entry Record without page name. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
              + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth()
              + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

    try {
      // There is no depth-1 new-format branch here, so in exit-only mode no JMS entry is written
      // at any depth. The thread id is not passed on.
      if (!isDumpOnlyMethodExitInFP) {
        NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, -1L, -2L, -2L);
      }
    } catch (Exception e) {
      // This logs under the service method entry name, so search for that text when tracing JMS
      // entry errors.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntry", "Error in dumping service method entry. Method : " + mid, e);
    }
  }

  /**
   * Returns -1 whenever the entry is skipped. Otherwise it returns the CPU start time from
   * getThreadCPUTimeOnMethodStart, even when dumping failed and was only logged.
   */
  public static long dumpServiceMethodEntryWithPageName(int mid, long tid, long entryTime, Object URI) throws Exception {

    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
    
    // Check for Testrun matching
    if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
      // -1 tells the caller no entry was recorded for this method.
      return -1;
    }

    // Skip methods that are only added for monitoring
    if (!NDMethodManager.isMethodForFp(mid)) {
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return -1;
    }

    // Counting happens after the test-run and monitoring-only checks, so skipped methods never use
    // up the per-flowpath budget.
    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);

    // The count is raised before this check and never lowered here, so once the limit is passed
    // every later method in the same flowpath is refused too. With the default of 100, the 101st
    // method and all after it return -1.
    if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }

      // To get same Sequence Number for granted Method
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1;
    }

    // Dump only within the target depth or for trace point methods
    if (NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()
            || TracePointProcessor.isTracePointMethod(mName)) {
      
       // Reached when the depth is from 1 to the target depth, or the method is a trace point. &&
       // binds before ||, so a trace point method passes at any depth, including 0. Only depth 1
       // stores the service method id.
       if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
          
          if (bciTraceLevel > 5) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          }
          NDTransactionManager.getContext().setServiceMethodId(mid);
        }
      
      // With URI logging off, the entry is dumped with no page, so pageID is -1.
      if (getBCIURILogLevel() <= 0) {// work as old and call old method
        dumpServiceMethodEntry(mid, tid, entryTime);
        return getThreadCPUTimeOnMethodStart();
      }

      try {
        // A null URI throws here, and the outer catch logs it. No entry is dumped, but the CPU
        // start time is still returned.
        String pageName = URI.toString();

        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name: " + pageName + " LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                  + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth()
                  + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

        // Call API to update Blob and dump flowpath
        long pageID = -1;
        
        // Page name is the part before "@", after the last "." if there is one
        try {
          // The page name is the text between the last "." and the first "@". For
          // "com.foo.Bar@1a2b" the dot is at 7 and "@" at 11, so substring(8, 11) gives "Bar". If
          // there is no "@", or it is the first character, pageID stays -1.
          int indexOfDot = pageName.lastIndexOf(".");
          int indexOfAtTheRate = pageName.indexOf("@"); // find  "@"
          if((indexOfDot>=0) && (indexOfAtTheRate>0))
          {
            String page = pageName.substring(indexOfDot + 1, indexOfAtTheRate); // + 1: removing "."
            // set page name id only when there is instance of @
            pageID = NDFlowpathGenerator.checkAndSetInPageCollection(page);
          }
          else if (indexOfAtTheRate > 0)
          {
            String page = pageName.substring(0, indexOfAtTheRate);
            pageID = NDFlowpathGenerator.checkAndSetInPageCollection(page);
          }
        } catch (Exception e) {
          // Page-name failures are logged only when enableBCIErrorlog is above 2. The dump still
          // goes ahead without a page.
          if (enableBCIErrorlog > 2)
            NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page ... " + pageName);
        }
        
        // Exit-only mode writes the new format only at depth 1. Deeper methods get no entry record
        // at all.
        if(isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1)// If we want to skip entry, only depth 1 is dumped
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(),0, mid, entryTime, 0L, pageID, -2L, -2L);
        else if(!isDumpOnlyMethodExitInFP)// If we dont want to skip entry then we can direct dump the entry of method
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, pageID, -2L, -2L, tid);
        
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntryWithPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }

      return getThreadCPUTimeOnMethodStart();
    } else {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
      return -1;
    }
  }

  /**
   * Same checks as the page-name variant, but it always dumps through dumpServiceMethodEntry. The
   * page id is -1 whatever the URI log level.
   */
  public static long dumpServiceMethodEntryWithoutPageNameForUnderTow(int mid, long tid, long entryTime) throws Exception {

    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
    
    // Check for Testrun matching
    if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
      return -1;
    }

    // Skip methods that are only added for monitoring
    if (!NDMethodManager.isMethodForFp(mid)) {
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return -1;
    }

    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);

    if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }

      // To get same Sequence Number for granted Method
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1;
    }

    // Dump only within the target depth or for trace point methods
    if (NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()
            || TracePointProcessor.isTracePointMethod(mName)) {
      
       if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
          
          if (bciTraceLevel > 5) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          }
          NDTransactionManager.getContext().setServiceMethodId(mid);
        }

      dumpServiceMethodEntry(mid, tid, entryTime);

      return getThreadCPUTimeOnMethodStart();
    } else {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
      return -1;
    }
  }

  /**
   * Same checks as the page-name variant, but the page name comes from
   * NDClassTypeConfig.MethodEntryMap under classNameHashKey instead of a URI object.
   */
  public static long dumpServiceMethodEntryWithoutPageName(int mid, long tid, long entryTime, String classNameHashKey) throws Exception {

    String mName = NDHelper.mlookup.get(mid);
    String displayName = NDMethodManager.getMethodDisplayName(mid);
    
    // Inject HAVOC method call failure exception
    NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Failure, mName, displayName);
    
    // Check for Testrun matching
    if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
      return -1;
    }

    // Skip methods that are only added for monitoring
    if (!NDMethodManager.isMethodForFp(mid)) {
      if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return -1;
    }

    int serviceMethodCount = NDTransactionManager.getContext().getServiceMethodCount() + 1;
    NDTransactionManager.getContext().setServiceMethodCount(serviceMethodCount);

    if (serviceMethodCount > bciMaxServiceMethodsPerFP) {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount (" + serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                + ").  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "
                + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId() + ", NDTransactionManager.getContext().getServiceMethodDepth() = "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
      }

      // To get same Sequence Number for granted Method
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() - 1);
      return -1;
    }

    // Dump only within the target depth or for trace point methods
    if (NDTransactionManager.getContext().getServiceMethodDepth() >= 1 && NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth()
            || TracePointProcessor.isTracePointMethod(mName)) {
      
       if (NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
          
          if (bciTraceLevel > 5) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          }
          NDTransactionManager.getContext().setServiceMethodId(mid);
        }

      if (getBCIURILogLevel() <= 0) {// work as old and call old method
        dumpServiceMethodEntry(mid, tid, entryTime);
        return getThreadCPUTimeOnMethodStart();
      }

      try {

        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping ServiceMethod entry Record with page name:  LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                  + ", NDTransactionManager.getContext().tlTargetDepth= " + NDTransactionManager.getContext().getTargetDepth()
                  + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

        // Call API to update Blob and dump flowpath
        long pageID = -1;
        try {    
          // The page name is everything after the first ':'. For "x:Home" that is "Home". With no
          // ':', indexOf gives -1, +1 makes 0, and the whole value is used. A missing key gives
          // null; the catch keeps pageID at -1 and the entry is still dumped.
          String genericEntryValue = (String) NDClassTypeConfig.MethodEntryMap.get(classNameHashKey); // get pagename from hashkey
          String pageName = genericEntryValue.substring(genericEntryValue.indexOf(':') + 1);// part after ':'
          pageID = NDFlowpathGenerator.checkAndSetInPageCollection(pageName);
        } catch (Exception e) {
          if (enableBCIErrorlog > 2)
            NDListener.logBCIError(Server.TestRunIDValue, " Error in setting pagename for current page ... " + classNameHashKey);
        }
        
        // As in the URI variant, exit-only mode writes only depth 1, in the new format.
        if(isDumpOnlyMethodExitInFP && NDTransactionManager.getContext().getServiceMethodDepth() == 1)// If we want to skip entry, only depth 1 is dumped
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntryNewFormat(getTrxId(),0, mid, entryTime, 0L, pageID, -2L, -2L);
        else if(!isDumpOnlyMethodExitInFP) // If we dont want to skip entry then we can direct dump the entry of method
          NDFlowpathGenerator.updateFPSeqBlobAtMethodEntry(getTrxId(), 0, mid, entryTime, 0L, pageID, -2L, -2L, tid);
        
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodEntryWithoutPageName", "Error in dumping service method entry with page name. Method : " + mid, e);
      }

      return getThreadCPUTimeOnMethodStart();
    } else {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= "
                + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth());
      return -1;
    }
  }

  /**
   * The int field is boxed on return, so this never returns null.
   */
  public static Integer getEntryMethodMaxDepth() {
    return entryMethodMaxDepth;
  }

  public static void setEntryMethodMaxDepth(Integer entryMethodMaxDepth) {
    
    // A null argument throws on unboxing here, before any assignment.
    if (entryMethodMaxDepth == 0)// a depth of zero is replaced by 9999
      NDSys.entryMethodMaxDepth = 9999;
    else
      NDSys.entryMethodMaxDepth = entryMethodMaxDepth;
  }

}
